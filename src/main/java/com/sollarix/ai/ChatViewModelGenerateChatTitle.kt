/*
 * Asks the chat model for a short title based on the first message. The title is applied to the
 * matching conversation in memory, in the current view and in the store. Anthropic providers get
 * the prompt as a system field, and the others get it as a system message. Any exception ends the
 * attempt quietly.
 */
package com.sollarix.ai

internal suspend fun ChatViewModel.generateChatTitle(
    model: String,
    firstMessage: String,
    provider: String,
    apiKey: String,
    conv: Conversation
) {
    try {
        val titlePrompt = "Generate a short title (max 4 words) for this chat. Return only the title."
        val title = if (Providers.isAnthropic(provider)) {
            val response = anthropicApi.getMessages(
                apiKey,
                "2023-06-01",
                AnthropicRequest(
                    model = model,
                    messages = listOf(
                        AnthropicMessage("user", listOf(AnthropicContentBlock(text = firstMessage)))
                    ),
                    system = titlePrompt
                )
            )
            response.text
        } else {
            val api = Providers.api(provider, settingsManager.customProviders)
            val response = api.getCompletion(
                auth = "Bearer $apiKey",
                request = ChatRequest(
                    model = model,
                    messages = listOf(
                        ApiMessage("system", titlePrompt),
                        ApiMessage("user", firstMessage)
                    )
                )
            )
            response.choices.firstOrNull()?.message?.content
        } ?: return
        // Only the first line is kept, and surrounding quotes, asterisks, hashes and spaces are
        // stripped, so "**Trip Plan**" becomes Trip Plan.
        val cleanTitle = title.lineSequence().firstOrNull().orEmpty()
            .trim()
            .trim('"', '\'', '*', '#', ' ')
            .trim()
        if (cleanTitle.isEmpty()) return

        // The conversation may have been deleted while the request ran, and then nothing is
        // updated.
        val idx = conversations.indexOfFirst { it.id == conv.id }
        if (idx == -1) return
        val updated = conversations[idx].copy(title = cleanTitle)
        conversations[idx] = updated
        if (currentConversation?.id == conv.id) currentConversation = updated

        // Only a conversation that is already stored gets the new title written.
        val saved = conversationStore.loadConversation(conv.id) ?: return
        conversationStore.saveConversation(saved.copy(title = cleanTitle))
    } catch (e: Exception) {
        // Title generation is best-effort; failures are ignored.
    }
}
