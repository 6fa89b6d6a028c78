/*
 * Stateless helpers for recovering from weak provider replies: sniffing whether a body is a JSON
 * object, changing provider-specific request fields on retry, normalising finish reasons and
 * deciding when and how far to raise the token limit.
 */
package com.sollarix.ai

import okio.BufferedSource
import java.io.EOFException

/** Pure response-resilience rules, kept local to this feature. */
object ReplyRecovery {

    /**
     * Peeks so the real source stays unread, skips leading whitespace and reports false when the
     * body is empty or only whitespace.
     */
    fun isJson(source: BufferedSource): Boolean = source.peek().use { buffered ->
        try {
            var byte = buffered.readByte().toInt()
            while (byte.toChar().isWhitespace()) {
                byte = buffered.readByte().toInt()
            }
            byte.toChar() == '{'
        } catch (_: EOFException) {
            false
        }
    }

    fun retryRequest(request: ChatRequest, provider: String, retrying: Boolean): ChatRequest {
        // First attempts are always sent unchanged; providers not matched below are also unchanged
        // on retry.
        if (!retrying) return request
        return when {
            provider == "OpenRouter" -> request.copy(reasoning = mapOf("effort" to "low"))
            provider == "Groq" && request.model.contains("gpt-oss", ignoreCase = true) ->
                request.copy(reasoningEffort = "low")
            provider == "DeepSeek" -> request.copy(thinking = mapOf("type" to "disabled"))
            else -> request
        }
    }

    /**
     * A blank value or the literal text "null" both become null.
     */
    fun finishReason(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    fun needsMoreTokens(reply: ToolReply): Boolean =
        reply.finishReason in setOf("length", "max_tokens") || !reply.reasoning.isNullOrBlank()

    fun tokenLimit(configured: Int, retrying: Boolean, exhausted: Boolean): Int {
        val base = configured.coerceAtLeast(1)
        // Examples: configured 3000 on an exhausted retry doubles to 6000, which is raised to
        // 8192; 20000 doubles to 40000 and is capped at 32768; 50000 stays 50000 because the base
        // is never lowered.
        return if (!retrying || !exhausted) base else maxOf(base.toLong(), (base * 2L).coerceIn(8_192, 32_768)).toInt()
    }
}
