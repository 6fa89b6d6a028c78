/*
 * Turns a per-message content type into an index lookup through items[index].
 */
package com.sollarix.ai

class MessageItemsContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
