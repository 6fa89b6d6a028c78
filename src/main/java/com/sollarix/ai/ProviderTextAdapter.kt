/*
 * Gson deserializer that reduces any JSON element to one string by recursing through it. Image URL
 * parts are passed to ReplyImages.markdown, which returns an empty string for anything other than
 * http, https or data-image URLs.
 */
package com.sollarix.ai

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Provider text may be a string, a content-part array, or an object holding a
 * text, value or image_url part. Normalize to text and turn image parts into Markdown.
 */
class ProviderTextAdapter : JsonDeserializer<String> {
    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): String =
        text(json)

    private fun text(value: JsonElement?): String {
        if (value == null || value.isJsonNull) return ""
        // Numbers and booleans also come back through asString, so 3 becomes "3".
        if (value.isJsonPrimitive) return value.asString
        // Array parts are concatenated with no separator, so ["a",{"text":"b"}] yields "ab".
        if (value.isJsonArray) return value.asJsonArray.joinToString("") { text(it) }
        val item = value.asJsonObject
        // image_url wins over text and value. It may be a bare string or an object with a url
        // field, and a url that is not a primitive yields empty text.
        if (item.has("image_url")) {
            val image = item.get("image_url")
            val url = if (image.isJsonObject) image.asJsonObject.get("url") else image
            return if (url != null && url.isJsonPrimitive) ReplyImages.markdown(url.asString) else ""
        }
        if (item.has("text")) return text(item.get("text"))
        if (item.has("value")) return text(item.get("value"))
        // Objects with none of the known keys contribute nothing rather than failing.
        return ""
    }
}
