/*
 * One model as a provider's models endpoint lists it, and that endpoint's response. The same
 * shape is cached inside the ChatGPT account store and built from Providers' default lists, so
 * Gson must round-trip it. OpenRouter names the label "name" and Anthropic "display_name".
 */
package com.sollarix.ai

import com.google.gson.annotations.SerializedName

data class ModelInfo(
    val id: String,
    @SerializedName(value = "display_name", alternate = ["name"])
    val displayName: String? = null,
    val pricing: Pricing? = null,
    val architecture: Architecture? = null,
) {
    /** OpenRouter reports image input in its modality, such as "text+image->text". */
    val supportsVision: Boolean
        get() = architecture?.modality?.substringBefore("->")?.contains("image") == true
}

/** The `{"data": [...]}` body of an OpenAI-compatible or Anthropic models request. */
data class ModelResponse(val data: List<ModelInfo>? = null)
