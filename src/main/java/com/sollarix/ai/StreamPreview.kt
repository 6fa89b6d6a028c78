/*
 * Takes the content and reasoning accumulated so far, sets the loading status from the content,
 * then previews only the visible part of the text.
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
        // Content that is only whitespace still counts as blank and keeps THINKING.
        viewModel.setLoadingStatus(
                if (currentContent.isBlank()) LoadingStatus.THINKING else LoadingStatus.STREAMING
        )
        // The preview gets visibleText's output, not the raw content.
        return viewModel.previewReply(viewModel.visibleText(currentContent, true), currentReasoning)
    }
}
