/*
 * A key or content-type function that returns null for any item.
 */
package com.sollarix.ai

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
