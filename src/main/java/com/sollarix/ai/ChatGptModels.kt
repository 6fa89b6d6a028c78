/*
 * Turns a models response into ModelInfo entries and picks the model id to use, preferring the
 * requested one.
 */
package com.sollarix.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal object ChatGptModels {
    // Models whose visibility is "list", deduplicated by slug.
    fun parse(json: JsonObject): List<ModelInfo> = (json.getAsJsonArray("models") ?: JsonArray())
        .mapNotNull { item ->
            val model = item.asJsonObject
            // A missing visibility gives null, so that model is skipped.
            if (model["visibility"]?.asString == "list")
                ModelInfo(model["slug"].asString, model["display_name"]?.takeUnless { it.isJsonNull }?.asString)
            else null
        }
        .distinctBy { it.id }

    /**
     * For example, preferred "a" with available [b, c] gives "b". An empty list gives "".
     */
    fun select(preferred: String, available: List<ModelInfo>): String =
        available.firstOrNull { it.id == preferred }?.id ?: available.firstOrNull()?.id.orEmpty()
}
