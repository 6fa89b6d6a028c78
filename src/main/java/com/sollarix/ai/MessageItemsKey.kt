/*
 * Turns a per-message key into an index lookup through items[index]; an out-of-range index throws.
 */
package com.sollarix.ai

class MessageItemsKey(
    private val key: (Message) -> Any,
    private val items: List<Message>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
