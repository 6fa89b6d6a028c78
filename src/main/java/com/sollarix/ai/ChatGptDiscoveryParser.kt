/*
 * Reads a discovery document from an HTTP response and accepts it only when its issuer matches.
 */
package com.sollarix.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response

/**
 * Returns the discovery document, after checking that its `issuer` field
 * names the expected issuer.
 */
internal suspend fun parseDiscovery(response: Response): JsonObject {
    if (!response.isSuccessful) throw ChatGptHttp.failure(response)
    val doc = JsonParser.parseString(response.body!!.string()).asJsonObject
    // A missing or different issuer makes require throw IllegalArgumentException.
    require(doc.get("issuer")?.asString == ChatGptOAuth.ISSUER)
    return doc
}
