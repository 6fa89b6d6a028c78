/*
 * One part of a multimodal message in the OpenAI shape: {"type":"text","text":...} or
 * {"type":"image_url","image_url":{"url":...}}. Also read from providers' image replies.
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class ContentPart(
    val type: String,
    val text: String? = null,
    @SerializedName("image_url") val imageUrl: ImageUrl? = null,
)

/** The image_url holder: an https URL or a data:image/...;base64 URL. */
data class ImageUrl(val url: String)
