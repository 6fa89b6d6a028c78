/*
 * Draws the message at index as a bubble, taking loading, tool and rate-limit state from the view
 * model and letting a quote fill the input field.
 */
package com.sollarix.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.MessageItem(
    items: List<Message>,
    settingsManager: SettingsManager,
    viewModel: ChatViewModel,
    lastMessage: Message?,
    inputText: MutableState<String>,
    index: Int
) {
    val msg = items[index]
    MessageBubble(
        message = msg,
        settingsManager = settingsManager,
        isLastMessage = msg.id == lastMessage?.id && !viewModel.isLoading,
        loadingStatus = if (viewModel.isLoading && msg.id == viewModel.messages.lastOrNull()?.id) {
            viewModel.loadingStatus
        } else null,
        activeToolName = viewModel.activeToolName,
        rateLimitRetryIn = viewModel.rateLimitRetryIn,
        // Retry is only offered on the last message once the user has sent something
        onRetry = if (msg.id == lastMessage?.id && viewModel.messages.any { it.role == "user" }) {
            viewModel::retryLastMessage
        } else null,
        onQuote = { quoted -> inputText.value = quoted }
    )
}
