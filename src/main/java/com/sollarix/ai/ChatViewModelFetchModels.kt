/*
 * Fetches the model list for a provider through its matching API, then replaces availableModels
 * with the deduplicated result, sorted by id except for ChatGPT, or with the provider's defaults.
 * Results are dropped if the selected provider changed during the request. If the selected model
 * is missing from the new list, it is replaced with a fallback.
 */
package com.sollarix.ai

import kotlinx.coroutines.CancellationException

internal suspend fun ChatViewModel.fetchModels(provider: String, apiKey: String?, custom: List<Providers.Custom>) {
    val fetched = try {
        when {
            provider == "ChatGPT" -> ChatGptAuth.get(context).listModels()
            apiKey.isNullOrBlank() -> api.getModels(Providers.modelsUrl(provider, custom)).data ?: emptyList()
            Providers.isAnthropic(provider) -> anthropicApi.getModels(Providers.modelsUrl(provider, custom), apiKey, "2023-06-01").data ?: emptyList()
            else -> api.getModels(Providers.modelsUrl(provider, custom), "Bearer $apiKey").data ?: emptyList()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // The user may have switched provider while the request was running.
    if (provider != settingsManager.selectedProvider) return
    if (!fetched.isNullOrEmpty()) {
        availableModels.clear()
        availableModels.addAll(
            fetched.distinctBy { it.id }
                .let { models -> if (provider == "ChatGPT") models else models.sortedBy { it.id } }
        )
        modelsProvider = provider
    } else if (fetched != null || modelsProvider != provider || availableModels.isEmpty()) {
        availableModels.clear()
        availableModels.addAll(Providers.defaultModels(provider, custom).distinctBy { it.id }.sortedBy { it.id })
        modelsProvider = provider
    }
    if (modelsProvider == provider && availableModels.isNotEmpty() && availableModels.none { it.id == settingsManager.selectedModel }) {
        val fallback = ChatGptModels.select(Providers.defaultModel(provider, custom), availableModels)
        if (fallback.isNotBlank()) settingsManager.selectedModel = fallback
    }
}
