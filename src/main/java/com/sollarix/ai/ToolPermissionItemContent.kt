/*
 * Renders the tool at a given index: it checks the tool against the disabled set through
 * ToolPolicy, keeps a toggle action, and shows the row content in a clickable surface.
 */
package com.sollarix.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// One row of the tool permissions list: a clickable surface that toggles the tool.
class ToolPermissionItemContent(
    private val items: List<String>,
    private val disabled: Set<String>,
    private val onChange: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tool = items[index]
        val allowed = ToolPolicy.isAllowed(tool, true, disabled)
        // The action is keyed on all four inputs, so a new one is built only when one of them
        // changes.
        val onCheckedChangeAction = remember(onChange, disabled, tool, allowed) {
            ToggleAction(onChange, disabled, tool, allowed)
        }

        // A click anywhere on the surface runs the kept toggle action.
        Surface(
            onClick = onCheckedChangeAction,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) { ToolPermissionRowContent(tool, allowed, onChange, disabled) }
    }
}
