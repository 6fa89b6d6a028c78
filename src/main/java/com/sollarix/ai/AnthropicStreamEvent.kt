/*
 * One Gson-parsed streaming event whose nullable fields hold a delta, content block, message or
 * error; absent JSON keys leave them null.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class AnthropicStreamEvent(
    val type: String? = null,
    val index: Int? = null,
    val delta: AnthropicDelta? = null,
    val message: AnthropicResponse? = null,
    @SerializedName("content_block") val contentBlock: AnthropicContentBlock? = null,
    val error: StreamError? = null
)
