/*
 * Holds the fields of a chat request that Gson turns into JSON, with @SerializedName giving the
 * snake_case keys for the camelCase properties.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

/**
 * Every field after messages defaults to null, and Gson by default leaves null fields out, so
 * unset options are omitted from the JSON.
 */
data class ChatRequest(
    val model: String,
    val messages: List<ApiMessage>,
    val tools: List<Map<String, Any>>? = null,
    @SerializedName("tool_choice") val toolChoice: String? = null,
    val stream: Boolean? = null,
    val temperature: Double? = null,
    @SerializedName("top_p") val topP: Double? = null,
    @SerializedName("max_tokens") val maxTokens: Int? = null,
    @SerializedName("max_completion_tokens") val maxCompletionTokens: Int? = null,
    @SerializedName("frequency_penalty") val frequencyPenalty: Double? = null,
    @SerializedName("presence_penalty") val presencePenalty: Double? = null,
    @SerializedName("reasoning_effort") val reasoningEffort: String? = null,
    val reasoning: Map<String, String>? = null,
    val thinking: Map<String, String>? = null
)
