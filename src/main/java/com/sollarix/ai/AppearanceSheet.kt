/*
 * Builds a modal bottom sheet where the user picks a chat bubble style and an app theme, both read
 * from and written back to a SettingsManager. The two current values are read once at the top and
 * drive a live preview of a user and an assistant bubble, the selected state of the style chips,
 * and the theme cards. Tapping a chip or card only assigns the new key to the manager, so the
 * highlighted choice and the preview change once this composable runs again with the updated
 * values. Theme cards are laid out in one or two columns, depending on the available width and
 * font scale.
 */
package com.sollarix.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Sheet body with no state of its own: every selection goes straight to settingsManager, and
 * onDismiss is only passed to the sheet's dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceSheet(
    settingsManager: SettingsManager,
    onDismiss: () -> Unit,
) {
    // Both keys are captured here and compared by string equality below, so a stored key matching
    // none of the listed keys leaves no chip or card shown as selected.
    val themeMode = settingsManager.themeMode
    val bubbleStyle = settingsManager.bubbleStyle
    // Each entry holds the stored theme key, the label resource, and the swatch colour. The
    // "dynamic" swatch takes the current scheme's primary colour, so it follows whatever theme is
    // active, while the others use fixed colours.
    val themes = listOf(
        Triple("dynamic", R.string.theme_dynamic, MaterialTheme.colorScheme.primary),
        Triple("light", R.string.theme_light, Color(0xFFE3E8F4)),
        Triple("amoled", R.string.theme_amoled, Color.Black),
        Triple("midnight", R.string.theme_midnight, Color(0xFFB9A5FF)),
        Triple("ocean", R.string.theme_ocean, Color(0xFF71CBF4)),
        Triple("forest", R.string.theme_forest, Color(0xFF8EC79B)),
        Triple("sunset", R.string.theme_sunset, Color(0xFFE59A8E)),
    )

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // BoxWithConstraints supplies the maxWidth used to choose the column count for the theme
        // grid.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Two theme columns only on wide screens without large font scaling.
            val wide = maxWidth >= 400.dp &&
                LocalDensity.current.fontScale <= 1.3f
            // For example, a 412dp-wide sheet at font scale 1.0 gets 2 columns, while the same
            // width at font scale 1.5, or a 360dp width at any scale, gets 1.
            val themeColumns = if (wide) 2 else 1

            // The height cap keeps the sheet's content from growing past 760dp and scrolls the
            // list inside it instead.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 760.dp),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Marked as a heading so screen readers can jump to it.
                item {
                    Text(
                        stringResource(R.string.settings_appearance_title),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                // Preview card showing how both bubble kinds look with the current bubbleStyle.
                item {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The second argument selects the user-side look here and the
                            // assistant-side look below. The returned shape, colour, content
                            // colour and border are passed straight into the Surface.
                            val user = bubbleVisuals(bubbleStyle, true)
                            Surface(
                                modifier = Modifier.align(Alignment.End).widthIn(max = 230.dp),
                                shape = user.shape,
                                color = user.color,
                                contentColor = user.content,
                                border = user.border,
                            ) {
                                // User bubble sits at the end edge with a narrower width cap than
                                // the assistant bubble, like the two sides of a chat.
                                Text(
                                    stringResource(R.string.bubble_preview_user),
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            val assistant = bubbleVisuals(bubbleStyle, false)
                            Surface(
                                modifier = Modifier.align(Alignment.Start).widthIn(max = 250.dp),
                                shape = assistant.shape,
                                color = assistant.color,
                                contentColor = assistant.content,
                                border = assistant.border,
                            ) {
                                Text(
                                    stringResource(R.string.bubble_preview_assistant),
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
                // The title and the chips share one lazy item, so they are always laid out and
                // scrolled as a unit.
                item {
                    Text(
                        text = stringResource(R.string.bubble_style_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // FlowRow wraps the chips onto more lines when the width cannot fit all four.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These keys are the exact strings written to bubbleStyle and compared
                        // against it for the selected state.
                        listOf(
                            "outlined" to R.string.bubble_outlined,
                            "filled" to R.string.bubble_filled,
                            "tonal" to R.string.bubble_tonal,
                            "classic" to R.string.bubble_classic,
                        ).forEach { (key, label) ->
                            FilterChip(
                                selected = bubbleStyle == key,
                                onClick = {
                                    settingsManager.bubbleStyle = key
                                },
                                label = { Text(stringResource(label)) },
                            )
                        }
                    }
                }
                // Theme section title, also exposed as a heading for accessibility.
                item {
                    Text(
                        stringResource(R.string.appearance_colors),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                // Each chunk becomes its own lazy item. With two columns the seven themes give
                // rows of 2, 2, 2 and 1; with one column they give seven single-card rows.
                themes.chunked(themeColumns).forEach { rowThemes ->
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowThemes.forEach { (key, labelRes, accent) ->
                                val selected = themeMode == key
                                // The whole card is the tap target. Its click only stores the key,
                                // and the highlight comes from the themeMode captured above.
                                Surface(
                                    onClick = { settingsManager.themeMode = key },
                                    modifier = Modifier
                                        .weight(1f)
                                        .semantics {
                                            // Exposing each card as a radio button tells
                                            // accessibility services it is one choice among
                                            // exclusive options.
                                            role = Role.RadioButton
                                            // The receiver is named explicitly because the local
                                            // val selected would otherwise shadow the semantics
                                            // property inside this lambda.
                                            this.selected = selected
                                        },
                                    shape = MaterialTheme.shapes.medium,
                                    color = if (selected) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surfaceContainerHigh
                                    },
                                    border = BorderStroke(
                                        if (selected) 2.dp else 1.dp,
                                        if (selected) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.outlineVariant
                                        },
                                    ),
                                ) {
                                    Row(
                                        modifier = Modifier.heightIn(min = 72.dp).padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Fixed-size round colour swatch filled with the theme's
                                        // accent colour.
                                        Box(
                                            Modifier
                                                .size(22.dp)
                                                .background(accent, CircleShape),
                                        )
                                        // Weight lets the label take the leftover width, pushing
                                        // the indicator to the end edge and letting long labels
                                        // wrap instead of overflowing.
                                        Text(
                                            text = stringResource(labelRes),
                                            style = MaterialTheme.typography.labelLarge,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // The indicator is only composed for the selected card, so
                                        // unselected cards keep the label's full width.
                                        if (selected) SelectionIndicator(true, size = 18.dp)
                                    }
                                }
                            }
                            // Fills the empty slot in a short last row. In the two-column case,
                            // the seventh card then keeps half the width instead of stretching
                            // across the whole row.
                            if (rowThemes.size < themeColumns) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
