/*
 * Sets loading to streaming, then shows the visible text as a preview reply.
 */
package com.sollarix.ai

internal suspend fun ChatViewModel.streamChatGptPreview(text: String) {
    loadingStatus = LoadingStatus.STREAMING
    previewReply(visibleText(text, true), null)
}
