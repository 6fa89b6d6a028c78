package com.sollarix.ai

import com.google.gson.JsonArray

// One model reply collected by ToolReplyLoop. A reply with calls requests execution; one without calls is final.

data class ToolReply(
    val raw: String,
    val index: Int,
    val reasoning: String?,
    val calls: List<StreamToolCall> = emptyList(),
    val finishReason: String? = null,
    val responseItems: JsonArray? = null,
)
