/*
 * One chat bubble as shown and stored: the user's text (with an optional attached image stored
 * under filesDir), or an assistant reply with its reasoning, tool runs and error flag. Saved as
 * JSON inside a Conversation by ConversationStore and by backups.
 */
package com.sollarix.ai

import java.util.UUID

data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val reasoning: String? = null,
    val tools: List<ToolRun>? = null,
    // True while the reply is still arriving; ReplyBubbleState.finish clears it.
    val isStreaming: Boolean = false,
    val isError: Boolean = false,
    // Absolute path of the attached image (filesDir/img_*.jpg), user messages only.
    val localImageUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
