/*
 * Request, message, content block and stream delta shapes of the Anthropic Messages API. Gson
 * leaves null fields out, so one block class serves text, thinking, image, tool_use and
 * tool_result blocks.
 */
package com.sollarix.ai

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class AnthropicRequest(
    val model: String,
    val messages: List<AnthropicMessage>,
    val system: String? = null,
    // The API requires max_tokens; callers that do not care get the default.
    @SerializedName("max_tokens") val maxTokens: Int = 4096,
    val stream: Boolean? = null,
    val tools: List<Map<String, Any>>? = null,
    val temperature: Double? = null,
    @SerializedName("top_p") val topP: Double? = null,
)

data class AnthropicMessage(
    val role: String,
    val content: List<AnthropicContentBlock>,
)

data class AnthropicContentBlock(
    val type: String = "text",
    val text: String? = null,
    val thinking: String? = null,
    val signature: String? = null,
    // tool_use: id, name and input; tool_result: tool_use_id, content and is_error.
    val id: String? = null,
    val name: String? = null,
    val input: JsonElement? = null,
    @SerializedName("tool_use_id") val toolUseId: String? = null,
    val content: String? = null,
    @SerializedName("is_error") val isError: Boolean? = null,
    // image: {"type":"base64","media_type":"image/jpeg","data":...}
    val source: Map<String, String>? = null,
)

data class AnthropicDelta(
    val type: String? = null,
    val text: String? = null,
    val thinking: String? = null,
    @SerializedName("partial_json") val partialJson: String? = null,
    @SerializedName("stop_reason") val stopReason: String? = null,
)
