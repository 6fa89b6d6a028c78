/*
 * Tool-call fragment inside a stream delta; all fields are nullable, and extra_content is kept as
 * a raw Gson JsonObject.
 */
package com.sollarix.ai

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class StreamToolCall(
    val index: Int? = null,
    val id: String? = null,
    val type: String? = null,
    val function: StreamToolFunction? = null,
    @SerializedName("extra_content") val extraContent: JsonObject? = null
)
