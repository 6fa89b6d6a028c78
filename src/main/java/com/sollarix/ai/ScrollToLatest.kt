/*
 * Scrolls the list to the bottom of the newest message and turns following on; with no messages
 * nothing changes.
 */
package com.sollarix.ai

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToLatest(
    viewModel: ChatViewModel,
    listState: LazyListState,
    listOffset: Int,
    followLatest: MutableState<Boolean>
) {
    if (viewModel.messages.isNotEmpty()) {
        followLatest.value = true
        // listOffset counts the items ahead of the messages, so an offset of 1 with five messages
        // gives index 5; the huge scroll offset is clamped to that item's end.
        listState.requestScrollToItem(listOffset + viewModel.messages.lastIndex, Int.MAX_VALUE)
    }
}
