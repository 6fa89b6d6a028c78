/*
 * Searches at most eight levels of a cause chain for a ChatGptDnsFailure, returning null
 * otherwise.
 */
package com.sollarix.ai

internal fun Throwable.chatGptDnsFailure(): ChatGptDnsFailure? {
    var current: Throwable? = this
    repeat(8) {
        val candidate = current
        if (candidate is ChatGptDnsFailure) return candidate
        current = candidate?.cause
    }
    return null
}
