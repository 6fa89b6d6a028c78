/*
 * Turns a per-conversation content type into an index lookup through items[index].
 */
package com.sollarix.ai

class ConversationItemsContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
