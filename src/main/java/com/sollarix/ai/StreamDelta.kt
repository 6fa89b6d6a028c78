/*
 * Holds one Gson-deserialized chunk of a streamed reply; every field defaults to null because a
 * chunk carries only the parts present in it.
 */
package com.sollarix.ai

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class StreamDelta(
    @JsonAdapter(ProviderTextAdapter::class) val content: String? = null,
    val refusal: String? = null,
    val role: String? = null,
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    val reasoning: String? = null,
    @SerializedName("tool_calls") val toolCalls: List<StreamToolCall>? = null,
    val images: List<ContentPart>? = null
) {
    /**
     * Prefers reasoningContent, falling back to reasoning.
     */
    val thinking: String? get() = reasoningContent ?: reasoning
}
