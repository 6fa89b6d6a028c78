/*
 * Chooses the colors, border and corner shape of a chat bubble from the current Material color
 * scheme, based on a style name and whether the bubble is the user's. The shape is computed first
 * and reused by every branch. The error flag overrides the colors and border for any style.
 * Unrecognized style names fall through to the default branch.
 */
package com.sollarix.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun bubbleVisuals(
    style: String,
    user: Boolean,
    error: Boolean = false
): BubbleVisuals {
    val scheme = MaterialTheme.colorScheme
    // For the classic style, the user's bubble gets a sharp 4dp bottom-start corner and the other
    // side's gets a sharp 4dp bottom-end corner. Every other style instead sharpens a top corner
    // to 6dp: top-end for the user, top-start otherwise.
    val shape = if (style == "classic") {
        RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomStart = if (user) 4.dp else 18.dp,
            bottomEnd = if (user) 18.dp else 4.dp
        )
    } else {
        RoundedCornerShape(
            topStart = if (user) 24.dp else 6.dp,
            topEnd = if (user) 6.dp else 24.dp,
            bottomStart = 24.dp,
            bottomEnd = 24.dp
        )
    }
    // An error bubble ignores the style's colors and uses error colors with a 1dp error border,
    // keeping only the shape.
    if (error) {
        return BubbleVisuals(
            color = scheme.errorContainer,
            content = scheme.onErrorContainer,
            border = BorderStroke(1.dp, scheme.error),
            shape = shape
        )
    }
    // Any style other than filled, outlined or classic uses the last branch, which adds a
    // half-transparent outlineVariant border.
    return when (style) {
        "filled" -> BubbleVisuals(
            color = if (user) scheme.primary else scheme.secondaryContainer,
            content = if (user) scheme.onPrimary else scheme.onSecondaryContainer,
            border = null,
            shape = shape
        )
        "outlined" -> BubbleVisuals(
            color = scheme.surface,
            content = scheme.onSurface,
            border = BorderStroke(1.5.dp, if (user) scheme.primary else scheme.outline),
            shape = shape
        )
        "classic" -> BubbleVisuals(
            color = if (user) scheme.primaryContainer else scheme.surfaceContainerHighest,
            content = if (user) scheme.onPrimaryContainer else scheme.onSurface,
            border = null,
            shape = shape
        )
        else -> BubbleVisuals(
            color = if (user) scheme.primaryContainer else scheme.surfaceContainerHigh,
            content = if (user) scheme.onPrimaryContainer else scheme.onSurface,
            border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.5f)),
            shape = shape
        )
    }
}
