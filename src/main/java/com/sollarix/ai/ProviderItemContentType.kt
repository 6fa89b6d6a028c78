/*
 * Turns a per-item content-type function into an index-based one over a fixed provider list,
 * passing null types through.
 */
package com.sollarix.ai

/** Maps a lazy-list index to the content type of the provider at that position. */
internal class ProviderItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Providers.Info>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
