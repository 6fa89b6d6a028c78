/*
 * Draws one model in a lazy list as a full-width clickable surface, highlighted when its id equals
 * currentModelId. Selection sets the container color, tonal elevation and border. The click action
 * and semantics properties are remembered, so recompositions with the same inputs reuse them.
 */
package com.sollarix.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ModelItemContent(
    private val items: List<ModelInfo>,
    private val currentModelId: String,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val model = items[index]
        // This is an exact string match, so if no model has currentModelId, every row renders
        // unselected.
        val isSelected = model.id == currentModelId

        Surface(
            onClick = remember(onSelect, model) {
                ModelSelectAction(onSelect, model)
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics(
                    mergeDescendants = false,
                    properties = remember(isSelected) {
                        ModelSemantics(isSelected)
                    }
                ),
            shape = MaterialTheme.shapes.small,
            color = if (isSelected) {
                // A selected row gets a 65%-opaque primary container and 2 dp tonal elevation;
                // other rows get surfaceContainerHigh and no elevation.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f)
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            },
            tonalElevation = if (isSelected) 2.dp else 0.dp,
            shadowElevation = 0.dp,
            border = if (isSelected) {
                // A selected row gets a thicker border in full primary; other rows get a faint 1
                // dp outline.
                BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
            } else {
                BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
            }
        ) {
            ModelContentLabel(
                isSelected = isSelected,
                model = model
            )
        }
    }
}
