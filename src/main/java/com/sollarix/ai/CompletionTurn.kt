/*
 * Runs a single provider request at one payload stage. It writes the stage and the tool permission
 * into the shared view model state, which the provider request methods then read, so these writes
 * must come before the dispatch.
 */
package com.sollarix.ai

import kotlin.jvm.internal.Ref

/**
 * One request at the given [viewModel].payloadStage; tool calls are allowed only
 * below stage 2. Routes ChatGPT vs Anthropic vs the OpenAI-compatible path.
 */
internal class CompletionTurn(
        private val viewModel: ChatViewModel,
        private val allowTools: Boolean,
        private val searchGrounding: Ref.ObjectRef<String?>,
        private val correction: String?,
        private val apiKey: String
) {

    suspend operator fun invoke(stage: Int): ToolReply {
        viewModel.payloadStage = stage
        // Tools also require at least one enabled tool in settings, not just the caller's flag.
        viewModel.allowToolCalls = viewModel.settingsManager.hasEnabledTools &&
                allowTools && stage < 2
        // Only retry stages clear the previous error body; stage 0 keeps it.
        if (stage > 0) viewModel.lastErrorBody = null
        return when {
            viewModel.requestProvider == "ChatGPT" ->
                viewModel.requestChatGptTurn(searchGrounding.element, correction)
            // A null provider is checked as an empty string; any provider that is neither ChatGPT
            // nor Anthropic goes to requestTurn.
            Providers.isAnthropic(viewModel.requestProvider ?: "") ->
                viewModel.requestAnthropicTurn(apiKey, searchGrounding.element, null, correction)
            else ->
                viewModel.requestTurn(apiKey, searchGrounding.element, null, correction)
        }
    }
}
