/*
 * Fallback key that returns null for any item given.
 */
package com.sollarix.ai

object MessageItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
