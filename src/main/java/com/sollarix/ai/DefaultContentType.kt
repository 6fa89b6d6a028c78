/*
 * Gives every lazy-list item the same null content type.
 */
package com.sollarix.ai

/** The default item content-type lambda of a lazy list: returns null for every item. */
private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
