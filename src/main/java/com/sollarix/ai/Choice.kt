/*
 * One reply choice as decoded by Gson; both fields may be null.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class Choice(
        val message: AssistantMessage?,
        @SerializedName("finish_reason") val finishReason: String? = null
)
