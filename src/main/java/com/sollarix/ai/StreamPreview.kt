/*
 * Takes the content and reasoning accumulated so far, sets the loading status from the visible
 * part of the text, then previews only that part.
 */
package com.sollarix.ai

/**
 * Show the growing reply as it streams: paint the visible text and flip the
 * indicator THINKING → STREAMING once visible text exists. Returns the result
 * of previewReply.
 */
internal class StreamPreview(
        private val viewModel: ChatViewModel,
        private val currentContent: String,
        private val currentReasoning: String?
) {

    suspend operator fun invoke(): Int {
        // The preview gets visibleText's output, not the raw content.
        val visible = viewModel.visibleText(currentContent, true)
        // Content with no visible text yet (only whitespace or hidden reasoning) keeps THINKING.
        viewModel.setLoadingStatus(
                if (visible.isBlank()) LoadingStatus.THINKING else LoadingStatus.STREAMING
        )
        return viewModel.previewReply(visible, currentReasoning)
    }
}
