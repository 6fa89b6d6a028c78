/*
 * One choice in a streamed reply, holding a partial delta or a full message and the finish_reason.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class StreamChoice(
    val delta: StreamDelta? = null,
    val message: AssistantMessage? = null,
    @SerializedName("finish_reason") val finishReason: String? = null
)
