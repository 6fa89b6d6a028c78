/*
 * Turns a per-conversation key into an index lookup through items[index].
 */
package com.sollarix.ai

class ConversationItemsKey(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
