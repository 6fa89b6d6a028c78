/*
 * Models one assistant reply as deserialized by Gson, mapping snake_case provider fields onto
 * Kotlin properties.
 */
package com.sollarix.ai

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * thinking returns reasoningContent when it is non-null, otherwise reasoning, so either provider
 * field fills it.
 */
data class AssistantMessage(
    val role: String,
    @field:JsonAdapter(ProviderTextAdapter::class)
    val content: String? = null,
    val refusal: String? = null,
    @SerializedName("reasoning_content")
    val reasoningContent: String? = null,
    val reasoning: String? = null,
    @SerializedName("tool_calls")
    val toolCalls: List<StreamToolCall>? = null,
    val images: List<ContentPart>? = null
) { val thinking: String? get() = reasoningContent ?: reasoning }
