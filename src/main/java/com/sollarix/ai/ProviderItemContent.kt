/*
 * Renders one provider in a lazy list as a filter chip, marked selected when its name matches the
 * provider held in the settings. The chip's label and icon come from helper composables, and its
 * click runs a SelectProviderAction.
 */
package com.sollarix.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ProviderItemContent(
    private val items: List<Providers.Info>,
    private val settingsManager: SettingsManager,
    private val onProviderChange: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val provider = items[index]
        // This is recomputed on every composition, so the chip follows whatever provider the
        // settings currently report.
        val isSelected = provider.name == settingsManager.selectedProvider

        FilterChip(
            selected = isSelected,
            onClick = remember(provider, settingsManager, onProviderChange) {
                SelectProviderAction(
                    provider = provider,
                    settings = settingsManager,
                    listener = onProviderChange
                )
            },
            label = {
                ProviderChipLabel(provider)
            },
            leadingIcon = {
                ProviderChipIcon(provider)
            },
            shape = MaterialTheme.shapes.extraSmall
        )
    }
}
