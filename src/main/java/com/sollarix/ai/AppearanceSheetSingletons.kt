/*
 * Holds fixed composable text blocks, each kept as an object value so every use shares one lambda
 * instance. Two are padded sample texts for assistant and user message bubbles. The other two take
 * a LazyItemScope receiver, so they can serve as item bodies in a lazy list: one is a section
 * heading, and one is a bold title followed by intro text.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object AppearanceSheetSingletons {

    /**
     * The 14.dp padding applies on all four sides and gives the sample text room inside its
     * bubble; the user sample below uses the same value.
     */
    internal val assistantPreviewText: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.bubble_preview_assistant),
            modifier = Modifier.padding(14.dp)
        )
    }

    internal val userPreviewText: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.bubble_preview_user),
            modifier = Modifier.padding(14.dp)
        )
    }

    /**
     * Shows the colors section heading in the titleMedium text style.
     */
    internal val colorsHeading: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.appearance_colors),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Emits the title, then the intro text, in that order; the bold weight is applied on top of
     * the headlineSmall style.
     */
    internal val titleAndIntro: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.settings_appearance_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(R.string.appearance_intro),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
