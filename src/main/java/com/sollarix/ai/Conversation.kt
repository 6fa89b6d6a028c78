/*
 * A saved chat: its id (a file name, see ConversationIds), title, last-change time in epoch
 * milliseconds and messages.
 */
package com.sollarix.ai

data class Conversation(
    val id: String,
    val title: String,
    val timestamp: Long = System.currentTimeMillis(),
    val messages: List<Message> = emptyList(),
)
