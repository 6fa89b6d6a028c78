/*
 * Maps a list index to the content type of the item at that index.
 */
package com.sollarix.ai

/** Wraps an item-content-type lambda and the host's [items] list into a per-index lookup. */
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indexes outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
