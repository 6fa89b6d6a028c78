/*
 * Tracks one assistant reply while it streams. Callers use preview for each provisional chunk,
 * commit to fold text into snapshot, queue and update for tool runs, and finish for the final
 * message. Every change replaces snapshot with a copy.
 */
package com.sollarix.ai

/**
 * Holds the committed state of a streaming reply bubble. [preview] combines it
 * with provisional text without storing it; only [commit] keeps the result.
 */
class ReplyBubbleState(initial: Message? = null) {
    /**
     * Always starts with streaming set, copying the given message or an empty assistant message.
     */
    var snapshot: Message = (initial ?: Message(role = "assistant", content = "")).copy(isStreaming = true)
        private set

    /**
     * Null or blank parts are dropped and the rest joined by a blank line, so join("a", " ") is
     * "a" and join("a", "b") is "a\n\nb".
     */
    private fun join(first: String?, second: String?): String =
        listOfNotNull(first?.takeIf { it.isNotBlank() }, second?.takeIf { it.isNotBlank() })
            .joinToString("\n\n")

    fun preview(text: String, reasoning: String?): Message {
        val content = join(snapshot.content, text)
        val thinking = join(snapshot.reasoning, reasoning)
        // Reasoning becomes null rather than empty when both parts are blank.
        return snapshot.copy(content = content, reasoning = thinking.takeIf { it.isNotBlank() })
    }

    fun commit(text: String, reasoning: String?) {
        snapshot = preview(text, reasoning)
    }

    /** Appends tools to the reply's tool list; [update] later replaces an entry by its call id. */
    fun queue(tools: List<ToolRun>) {
        snapshot = snapshot.copy(tools = (snapshot.tools ?: emptyList()) + tools)
    }

    fun update(tool: ToolRun) {
        val items = snapshot.tools ?: emptyList()
        // indexOfLast picks the latest entry when call ids repeat. If none matches, index is -1
        // and the list is copied unchanged.
        val index = items.indexOfLast { it.callId == tool.callId }
        snapshot = snapshot.copy(tools = items.mapIndexed { i, old -> if (i == index) tool else old })
    }

    /** Ends streaming and marks tools still running or queued as cancelled, so no spinner is left behind. */
    fun finish(displayed: Message): Message =
        displayed.copy(
            isStreaming = false,
            tools = displayed.tools?.map { run ->
                if (run.state == "running" || run.state == "queued") run.copy(state = "cancelled") else run
            }
        )
}
