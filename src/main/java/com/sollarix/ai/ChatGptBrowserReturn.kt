/*
 * Tracks one pending browser round trip. begin issues a random ticket tied to a target, and ready
 * marks a matching ticket. consume returns the target only if the ticket is ready, matches and is
 * within the deadline, then clears it so the ticket works once.
 */
package com.sollarix.ai

class ChatGptBrowserReturn(private val now: () -> Long = System::nanoTime) {
    enum class Target { SETUP, SETTINGS }

    private data class Pending(
        val ticket: String,
        val target: Target,
        val deadline: Long,
        val ready: Boolean = false
    )

    private var pending: Pending? = null

    @Synchronized
    fun begin(target: Target): String =
        ChatGptOAuth.random().also {
            // now is in nanoseconds, so this sets a six-minute deadline, and each begin replaces
            // any earlier pending ticket.
            pending = Pending(it, target, now() + 6L * 60_000_000_000L)
        }

    @Synchronized
    fun ready(ticket: String) {
        val current = pending ?: return
        if (ChatGptOAuth.same(current.ticket, ticket)) pending = current.copy(ready = true)
    }

    @Synchronized
    fun consume(ticket: String): Target? {
        val current = pending ?: return null
        return if (
            current.ready &&
            now() <= current.deadline &&
            ChatGptOAuth.same(current.ticket, ticket)
        ) {
            pending = null
            current.target
        } else null
    }

    @Synchronized
    fun cancel() {
        pending = null
    }
}
