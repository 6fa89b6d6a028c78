/*
 * Bundles the fill and content colors, an optional border stroke and a shape for drawing.
 */
package com.sollarix.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

data class BubbleVisuals(
    val color: Color,
    val content: Color,
    val border: BorderStroke?,
    val shape: Shape,
)
