/*
 * Turns a per-item key function into an index-based one over a fixed model list.
 */
package com.sollarix.ai

/** Maps a lazy-list index to the key of the model at that position. */
internal class ModelItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<ModelInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
