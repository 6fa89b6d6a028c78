/*
 * Validates the key entered for the selected provider through Providers.validateKey and maps the
 * three outcomes onto Compose state owned by the setup screen. The trimmed key is what gets
 * checked and saved. A valid key is stored in providerKeys and marks the screen connected. Invalid
 * keys and network failures set errorText and bump shakeTrigger.
 */
package com.sollarix.ai

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun validateSetupKey(
    providerKeys: SnapshotStateMap<String, String>,
    invalidKeyMsg: String,
    resources: Resources,
    isValidating: MutableState<Boolean>,
    networkTrouble: MutableState<Boolean>,
    selectedProvider: MutableState<String>,
    apiKey: MutableState<String>,
    customProviders: MutableState<List<Providers.Custom>>,
    isConnected: MutableState<Boolean>,
    errorText: MutableState<String>,
    shakeTrigger: MutableState<Int>,
) {
    isValidating.value = true
    // This is reset so only the current attempt can leave network trouble flagged; errorText is
    // not cleared here.
    networkTrouble.value = false
    when (val result = Providers.validateKey(
        selectedProvider.value, apiKey.value.trim(), customProviders.value,
    )) {
        is Providers.KeyValidation.Valid -> {
            isValidating.value = false
            // Save the validated key to providerKeys.
            providerKeys[selectedProvider.value] = apiKey.value.trim()
            isConnected.value = true
        }
        is Providers.KeyValidation.InvalidKey -> {
            isValidating.value = false
            errorText.value = invalidKeyMsg
            // Incrementing rather than setting a flag gives each repeated failure a new value, so
            // observers react every time.
            shakeTrigger.value += 1
        }
        is Providers.KeyValidation.NetworkError -> {
            isValidating.value = false
            // When result.detail is null, the generic connection-failed text is inserted into the
            // err_network format instead.
            errorText.value = resources.getString(
                R.string.err_network,
                result.detail ?: resources.getString(
                    R.string.err_detail_connection_failed,
                ),
            )
            networkTrouble.value = true
            shakeTrigger.value += 1
        }
    }
}
