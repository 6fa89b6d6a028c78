/*
 * Reads a token-endpoint response into raw JSON, leaving field extraction to callers.
 */
package com.sollarix.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response

/**
 * Returns a token-endpoint response body as JSON. A non-success response
 * throws the failure built by [ChatGptHttp].
 */
internal suspend fun parseTokenResponse(response: Response): JsonObject {
    if (!response.isSuccessful) throw ChatGptHttp.failure(response)
    // string() reads the whole body; a non-object JSON body makes asJsonObject throw.
    return JsonParser.parseString(response.body!!.string()).asJsonObject
}
