/*
 * Each pass asks request for a reply, passes a usable one to apply, and returns once that reply
 * has no tool calls; cancellation is checked before and after every request.
 */
package com.sollarix.ai

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Drives bounded request and tool execution cycles until a final assistant reply. An empty reply receives one retry.

internal object ToolReplyLoop {
    suspend fun run(
        maxToolRounds: Int,
        request: suspend (allowTools: Boolean, retry: Boolean) -> ToolReply?,
        apply: suspend (ToolReply) -> Unit,
    ) {
        require(maxToolRounds >= 0)
        var toolRound = 0
        var blankRetryUsed = false
        while (true) {
            currentCoroutineContext().ensureActive()
            // Tools are offered only while the round budget lasts and no blank retry is pending.
            val allowTools = toolRound < maxToolRounds && !blankRetryUsed
            val reply = request(allowTools, blankRetryUsed)
            currentCoroutineContext().ensureActive()
            if (reply == null || (reply.raw.isBlank() && reply.calls.isEmpty())) {
                // Content_filter and refusal finishes fail at once and skip the retry; the
                // null-safe access is needed because a null reply also reaches this branch.
                if (reply?.finishReason in FATAL_FINISH_REASONS) {
                    throw EmptyReplyException(reply?.finishReason)
                }
                if (!blankRetryUsed) {
                    blankRetryUsed = true
                    continue
                }
                throw EmptyReplyException(reply?.finishReason)
            }
            // Calls that arrive while tools were withheld abort the loop, so with maxToolRounds 0
            // any call throws.
            if (!allowTools && reply.calls.isNotEmpty()) throw EmptyReplyException()
            apply(reply)
            if (reply.calls.isEmpty()) return
            toolRound += 1
            // Each completed tool round re-arms the single blank retry.
            blankRetryUsed = false
        }
    }

    private val FATAL_FINISH_REASONS = setOf("content_filter", "refusal")
}
