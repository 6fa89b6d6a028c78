/*
 * Drives one completion attempt. It sets the view model's tool, streaming and loading flags, picks
 * a correction instruction, then lets RequestBudget.recover call CompletionTurn with a stage
 * number, using isPayloadTooLarge to decide which failures lead to another stage. The result may
 * be null and is returned as is.
 */
package com.sollarix.ai

import android.util.Log
import kotlin.jvm.internal.Ref
import retrofit2.HttpException

/**
 * One completion attempt, retried at further payload stages while the request is
 * too large. A reply with neither text nor tool calls records whether more output
 * tokens would help, is logged, and clears the preview.
 */
internal class CompletionAttempt(
        private val viewModel: ChatViewModel,
        private val searchGrounding: Ref.ObjectRef<String?>,
        private val apiKey: String
) {

    suspend fun run(allowTools: Boolean, forceNonStream: Boolean): ToolReply? {
        // CompletionTurn overwrites this flag at each stage and adds the stage limit.
        viewModel.allowToolCalls = viewModel.settingsManager.hasEnabledTools &&
                allowTools
        viewModel.forceNonStream = forceNonStream
        viewModel.setLoadingStatus(LoadingStatus.THINKING)

        // forceNonStream is checked first, so a non-streamed retry without tools still gets the
        // retry instruction.
        val correction: String? = when {
            // A non-streamed retry gets the retry instruction; a turn without
            // tools gets the tool follow-up instruction.
            forceNonStream -> viewModel.context.getString(R.string.reply_retry_instruction)
            !allowTools -> viewModel.context.getString(R.string.tool_followup_instruction)
            else -> null
        }

        // A new CompletionTurn is built for every stage, but all of them share the same
        // searchGrounding reference and correction.
        val reply = RequestBudget.recover(::isPayloadTooLarge) { stage ->
            CompletionTurn(viewModel, allowTools, searchGrounding, correction, apiKey).invoke(stage)
        }

        if (reply != null && reply.raw.isBlank() && reply.calls.isEmpty()) {
            viewModel.retryNeedsMoreTokens = ReplyRecovery.needsMoreTokens(reply)
            Log.w("AIChat", "Empty reply: provider=${viewModel.requestProvider} " +
                    "model=${viewModel.requestModel} finish=${reply.finishReason} " +
                    "reasoningChars=${reply.reasoning?.length ?: 0}")
            viewModel.previewReply("", null)
        }
        return reply
    }

    /**
     * A 413 status from either the Retrofit client or the ChatGPT client counts as too large.
     */
    private fun isPayloadTooLarge(e: Exception): Boolean {
        val tooLarge = (e is HttpException && e.code() == 413) ||
                (e is ChatGptApiException && e.status == 413)
        // Only the Retrofit error body is closed here, before recover moves on to the next stage.
        if (tooLarge && e is HttpException) e.response()?.errorBody()?.close()
        return tooLarge
    }
}
