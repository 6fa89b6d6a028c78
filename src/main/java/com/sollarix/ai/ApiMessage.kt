/*
 * One chat message serialized by Gson; optional tool and reasoning fields use snake_case JSON
 * keys.
 */
package com.sollarix.ai

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

data class ApiMessage(
    val role: String,
    val content: Any? = null,
    @SerializedName("tool_calls") val toolCalls: List<StreamToolCall>? = null,
    @SerializedName("tool_call_id") val toolCallId: String? = null,
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    @Transient val responseItems: JsonArray? = null
)
