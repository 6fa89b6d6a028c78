/*
 * Checks a candidate key against its provider and turns the outcome into Compose state for a key
 * editor. A valid key is stored as checked, while a rejection, an unreachable check or any other
 * error sets the failure flag and a message.
 */
package com.sollarix.ai

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class KeyEditorValidation(
    private val provider: Providers.Info,
    private val candidate: String,
    private val settings: SettingsManager,
    private val resources: Resources,
    private val onChanged: () -> Unit,
    private val keyState: MutableState<String>,
    private val failedState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val savedState: MutableState<Boolean>,
    private val visibleState: MutableState<Boolean>,
    private val canSaveUntestedState: MutableState<Boolean>,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
) {

/**
 * Runs in a coroutine and clears the busy flag on every exit, so the caller can show progress
 * while the check runs.
 */
internal suspend fun validate() {
    try {
        when (val result = Providers.validateKey(provider.name, candidate, settings.customProviders)) {
            Providers.KeyValidation.Valid -> store(
                settings, provider, resources, onChanged,
                keyState, failedState, messageState, savedState,
                visibleState, canSaveUntestedState, context,
                checked = true,
            )
            // Unlike a network error, a rejected key does not offer saving untested.
            Providers.KeyValidation.InvalidKey -> {
                failedState.value = true
                messageState.value = resources.getString(R.string.connections_key_rejected)
            }
            is Providers.KeyValidation.NetworkError -> {
                // A failed check lets the user save the key untested.
                failedState.value = true
                canSaveUntestedState.value = true
                messageState.value = resources.getString(
                    R.string.connections_check_unavailable,
                    result.detail.orEmpty(),
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of being reported as a failed
        // check.
        throw error
    } catch (_: Exception) {
        // Any other exception, whether from the check or from storing, ends in the generic failure
        // message.
        failedState.value = true
        messageState.value = resources.getString(R.string.connections_check_failed)
    } finally {
        busyState.value = false
    }
}
}

/**
 * Saves the trimmed key of the editor. When the store fails the editor shows the storage error
 * and nothing else changes. Otherwise the key counts as saved and hidden, the untested offer goes
 * away, and a checked key also makes its provider active with its default model.
 */
private fun store(
    settings: SettingsManager,
    provider: Providers.Info,
    resources: Resources,
    onChanged: () -> Unit,
    keyState: MutableState<String>,
    failedState: MutableState<Boolean>,
    messageState: MutableState<String>,
    savedState: MutableState<Boolean>,
    visibleState: MutableState<Boolean>,
    canSaveUntestedState: MutableState<Boolean>,
    context: Context,
    checked: Boolean = true,
) {
    val key = keyState.value.trim()
    if (!settings.setApiKey(provider.name, key)) {
        failedState.value = true
        messageState.value = resources.getString(R.string.err_key_storage)
        return
    }
    keyState.value = key
    savedState.value = true
    visibleState.value = false
    failedState.value = false
    canSaveUntestedState.value = false
    messageState.value = resources.getString(R.string.connections_key_saved)
    if (checked) {
        ChatGptAuth.get(context).cancelSignIn()
        settings.selectedProvider = provider.name
        settings.selectedModel = Providers.defaultModel(provider.name, settings.customProviders)
    }
    onChanged()
}
