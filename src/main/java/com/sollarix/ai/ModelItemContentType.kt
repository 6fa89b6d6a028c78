/*
 * Turns a per-item content-type function into an index-based one over a fixed model list.
 */
package com.sollarix.ai

/** Maps a lazy-list index to the content type of the model at that position. */
internal class ModelItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<ModelInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
