/*
 * Fetches a URL and returns its text, capped at scope.maxChars, for the model to read. Bodies
 * labelled HTML, or that look like markup, are converted through AiTools.htmlToText, and other
 * bodies pass through unchanged. Errors become AiTools.fail results, and the connection is closed
 * in finally.
 */
package com.sollarix.ai

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetch a page over HTTP(S) and return its readable text. No credentials,
 * no writes — just text in for the model to read.
 */
internal suspend fun fetchPage(url: String, scope: AiTools.Scope): AiTools.Run {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "AIChat-Android")
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            return AiTools.fail("fetch", "$url answered HTTP $code.")
        }
        val raw = conn.inputStream.bufferedReader().use { reader ->
            val sb = StringBuilder()
            val buf = CharArray(16_384)
            // The length is checked only between reads, so the raw text can overshoot 3 × maxChars
            // by up to one 16,384-char buffer.
            while (sb.length < scope.maxChars * 3) {  // read a bit past the cap
                val read = reader.read(buf)
                if (read <= 0) break
                sb.appendRange(buf, 0, read)
            }
            sb.toString()
        }
        val contentType = conn.contentType.orEmpty()
        // The leading "<" test catches HTML that is served without an HTML content type.
        val text = if ("html" in contentType.substringBefore(';').lowercase() ||
            raw.trimStart().startsWith("<")
        ) AiTools.htmlToText(raw) else raw
        // With maxChars 1000, a 2500-char text keeps its first 1000 characters plus the truncation
        // note.
        val capped = if (text.length > scope.maxChars) {
            text.take(scope.maxChars) + "\n…[truncated at ${scope.maxChars} characters]"
        } else text
        AiTools.Run("fetch", true, url, "Text of $url:\n\n$capped")
    } catch (e: Exception) {
        AiTools.fail("fetch", "Could not fetch $url — ${e.message ?: e.javaClass.simpleName}")
    } finally {
        conn?.disconnect()
    }
}
