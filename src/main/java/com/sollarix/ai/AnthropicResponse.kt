/*
 * Holds a Gson-parsed message response whose content blocks are flattened into one text string and
 * an optional thinking string.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class AnthropicResponse(
    val id: String? = null,
    val type: String? = null,
    val role: String? = null,
    val content: List<AnthropicContentBlock>? = null,
    @SerializedName("stop_reason") val stopReason: String? = null
) {
    val text: String get() = content?.filter { it.type == "text" }?.joinToString("") { it.text ?: "" } ?: ""
    /**
     * Null when no thinking block exists or the joined thinking text is blank.
     */
    val thinking: String? get() = content?.filter { it.type == "thinking" }?.joinToString("") { it.thinking ?: "" }?.takeIf { it.isNotBlank() }
}
