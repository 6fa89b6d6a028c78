/*
 * Adapts a per-item content-type function to lookup by index; the result may be null.
 */
package com.sollarix.ai

// Maps a lazy list index to the content type of the item at that index.
class ContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
