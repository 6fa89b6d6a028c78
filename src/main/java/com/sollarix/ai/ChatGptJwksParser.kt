/*
 * Turns a JWKS HTTP response into a raw JSON object without inspecting its keys.
 */
package com.sollarix.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response

/**
 * Returns the JWKS document of a successful response. A non-success response
 * throws the failure built by [ChatGptHttp].
 */
internal suspend fun parseJwks(response: Response): JsonObject {
    if (!response.isSuccessful) throw ChatGptHttp.failure(response)
    // Malformed JSON or a non-object body throws from Gson rather than returning.
    return JsonParser.parseString(response.body!!.string()).asJsonObject
}
