/*
 * Adapts a per-item key function so that items are looked up by index.
 */
package com.sollarix.ai

// Maps a lazy list index to the key of the item at that index.
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
