/*
 * Wraps ChatViewModel.finalizeTurn as a callable object that takes the finished reply.
 */
package com.sollarix.ai

/** Finalizes the turn with the given reply. */
internal class TurnFinalizer(private val viewModel: ChatViewModel) {
    suspend operator fun invoke(reply: ToolReply) {
        viewModel.finalizeTurn(reply)
    }
}
