/*
 * Maps a list index to the key of the item at that index.
 */
package com.sollarix.ai

/** Wraps an item-key lambda and the host's [items] list into a per-index lookup. */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indexes outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
