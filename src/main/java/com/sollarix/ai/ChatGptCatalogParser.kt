/*
 * Turns a model catalog HTTP response into the model list, rejecting failed responses before the
 * body is read.
 */
package com.sollarix.ai

import com.google.gson.JsonParser
import okhttp3.Response

/**
 * Parses a model catalog response into a [ModelInfo] list. A non-success
 * response throws the failure built by [ChatGptHttp].
 */
internal suspend fun parseCatalog(response: Response): List<ModelInfo> {
    if (!response.isSuccessful) throw ChatGptHttp.failure(response)
    val json = JsonParser.parseString(response.body!!.string()).asJsonObject
    // ChatGptModels.parse does the field mapping.
    return ChatGptModels.parse(json)
}
