/*
 * Masks secrets in log text by running regex replacements in a fixed order, keeping each matched
 * key name or prefix and replacing the value with [REDACTED].
 */
package com.sollarix.ai

object AppLogRedactor {
    /**
     * Sensitive key names shared by the quoted and assigned patterns, matched case-insensitively.
     */
    private const val fields =
        "access_token|refresh_token|id_token_hint|id_token|code_verifier|client_secret|api_key|apikey|api-key|" +
            "x-api-key|authorization|cookie|set-cookie|password"
    private val quoted =
        Regex("([\"'](?:$fields)[\"']\\s*:\\s*[\"'])[^\"']*([\"'])", RegexOption.IGNORE_CASE)
    private val assigned =
        Regex("(\\b(?:$fields)\\s*[=:]\\s*)[^\\s&;,]+", RegexOption.IGNORE_CASE)
    private val headers =
        Regex("(\\b(?:authorization|x-api-key|cookie|set-cookie)\\s*:\\s*)[^\\r\\n]+", RegexOption.IGNORE_CASE)
    private val querySecrets =
        Regex("([?&](?:code|state|nonce)=)[^&#\\s]+", RegexOption.IGNORE_CASE)
    private val bearer =
        Regex("(\\b(?:Bearer|Basic)\\s+)[^\\s\"'<>&]+", RegexOption.IGNORE_CASE)
    private val jwt =
        Regex("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b")
    private val keys =
        Regex("\\b(?:sk-[A-Za-z0-9_-]{8,}|AIza[A-Za-z0-9_-]{16,}|gsk_[A-Za-z0-9_-]{8,}|nvapi-[A-Za-z0-9_-]{8,})\\b")

    /**
     * Headers run first so the whole header value is masked; if assigned ran first,
     * "Authorization: Bearer abc" would mask only "Bearer" and leave "abc".
     */
    fun redact(text: String): String =
        text
            .replace(headers) { it.groupValues[1] + "[REDACTED]" }
            .replace(quoted) { it.groupValues[1] + "[REDACTED]" + it.groupValues[2] }
            .replace(assigned) { it.groupValues[1] + "[REDACTED]" }
            .replace(querySecrets) { it.groupValues[1] + "[REDACTED]" }
            .replace(bearer) { it.groupValues[1] + "[REDACTED]" }
            .replace(jwt, "[REDACTED]")
            .replace(keys, "[REDACTED]")
}
