/*
 * A shared, stateless function that ignores its argument and returns null.
 */
package com.sollarix.ai

// Default content type for lazy list items: every item has none.
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
