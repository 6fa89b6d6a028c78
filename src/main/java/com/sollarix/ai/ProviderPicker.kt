/*
 * The setup screen's provider choice: one chip per provider with its icon, the selected one
 * highlighted. The caller passes the list to show (built-in and custom, ChatGPT left out);
 * showCustom = false keeps only the built-in entries of it.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProviderPicker(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    showCustom: Boolean = false,
    providers: List<Providers.Info> = Providers.ALL.filter { it.name != "ChatGPT" },
) {
    val shown = if (showCustom) providers else providers.filter { it in Providers.ALL }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        shown.forEach { provider ->
            FilterChip(
                selected = provider.name == selected,
                onClick = { onSelect(provider.name) },
                label = { Text(provider.name) },
                leadingIcon = { ProviderIcon(provider.name, Modifier.size(18.dp)) },
            )
        }
    }
}
