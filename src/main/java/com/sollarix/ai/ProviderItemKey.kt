/*
 * Turns a per-item key function into an index-based one over a fixed provider list.
 */
package com.sollarix.ai

/** Maps a lazy-list index to the key of the provider at that position. */
internal class ProviderItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Providers.Info>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
