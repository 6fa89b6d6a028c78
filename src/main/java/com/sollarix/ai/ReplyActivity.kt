/*
 * Renders the live status row for an in-progress reply. ReplyActivity maps a LoadingStatus to a
 * label and an icon, then shows either ThinkingDots or that icon beside the label. The label is
 * drawn by ShiningActivityText in every status except rate limited. ShiningActivityText keeps its
 * own laid-out width in state, and an infinite transition slides a gradient band across the text
 * in units of that width. ThinkingDots drives three staggered alpha animations from one shared
 * infinite transition.
 */
package com.sollarix.ai

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The single live "what is it doing now" row shown above an in-progress reply: an icon (or
 * animated dots while thinking) next to a short status label.
 *
 * [status] drives the label and the icon. [toolName] only appears when [status] is EXECUTING
 * and the running tool's label is known; [retryIn] is shown while rate limited.
 */
@Composable
fun ReplyActivity(
    status: LoadingStatus,
    toolName: String?,
    retryIn: Int,
) {
    // EXECUTING falls back to the generic executing string when toolName is null. The else branch
    // covers THINKING and any other status not listed here.
    val label = when (status) {
        LoadingStatus.SEARCHING -> stringResource(R.string.status_searching)
        LoadingStatus.EXECUTING -> toolName?.let { stringResource(R.string.activity_running_tool, it) }
            ?: stringResource(R.string.status_executing)
        LoadingStatus.STREAMING -> stringResource(R.string.activity_responding)
        LoadingStatus.RATE_LIMITED -> stringResource(R.string.status_rate_limited_in, retryIn)
        else -> stringResource(R.string.activity_thinking)
    }
    // Unlisted statuses get the MoreHoriz icon. THINKING never shows it, because the row below
    // swaps in ThinkingDots for that status.
    val icon = when (status) {
        LoadingStatus.SEARCHING -> Icons.Rounded.Public
        LoadingStatus.EXECUTING -> Icons.Rounded.Build
        LoadingStatus.STREAMING -> Icons.Rounded.Edit
        LoadingStatus.RATE_LIMITED -> Icons.Rounded.Schedule
        else -> Icons.Rounded.MoreHoriz
    }
    // The polite live region lets accessibility services read each new label without cutting off
    // speech already in progress.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }, // a11y: announces each status change
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only THINKING shows the dots. Any other unlisted status falls to the else branch and
        // shows the MoreHoriz icon.
        if (status == LoadingStatus.THINKING) {
            ThinkingDots()
        } else {
            Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        }
        // Plain (non-shining) label for rate-limited.
        if (status == LoadingStatus.RATE_LIMITED) {
            Text(label, style = MaterialTheme.typography.labelLarge)
        } else {
            ShiningActivityText(label)
        }
    }
}

/** Three small dots that fade in sequence - the "thinking" pulse shown in place of an icon. */
@Composable
private fun ThinkingDots() {
    // One transition drives all three dots, so they share a single clock and keep their relative
    // offsets.
    val transition = rememberInfiniteTransition(label = "thinking_dots")
    Row(
        Modifier.size(18.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dots start 0, 140 and 280 ms apart. Each fades one way in 500 ms and then reverses, so
        // one full pulse takes 1000 ms and the dots ripple left to right.
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(500, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 140),
                ),
                label = "thinking_dot_$index",
            )
            // The 3 dp dots are spaced evenly inside the 18 dp box, which matches the icon size,
            // so the label does not shift between statuses.
            Box(
                Modifier
                    .size(3.dp)
                    .alpha(alpha)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
            )
        }
    }
}

/**
 * The [ReplyActivity]'s status line: the text shines, a gradient band sweeping left to right
 * across the letters. The band is measured against the text's own width, so the sweep takes
 * the same time for short and long labels.
 */
@Composable
fun ShiningActivityText(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 and stays at least 1. The brush multiplies by this value, so a zero width would
    // collapse the gradient's start and end to the same point.
    val textWidth = remember { mutableFloatStateOf(1f) }
    val transition = rememberInfiniteTransition(label = "activity_shine")
    // With a half-band of 0.6 widths, phase -1 puts the band at -1.6w to -0.4w, fully off the left
    // edge. Phase 2 puts it at 1.4w to 2.6w, fully off the right. Each 1800 ms pass therefore
    // enters and leaves the text completely.
    val phase by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shine_position",
    )
    // Gradient runs from the muted text color through primary and back.
    val base = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary
    // The gradient is horizontal only. Outside the start and end points, the default clamp fills
    // the text with the base color.
    val brush = Brush.linearGradient(
        colors = listOf(base, accent, base),
        start = Offset(textWidth.floatValue * (phase - 0.6f), 0f),
        end = Offset(textWidth.floatValue * (phase + 0.6f), 0f),
    )
    // onTextLayout writes the measured width into state, so the brush is recomputed from the real
    // width. Until the first layout arrives, the brush uses the placeholder width of 1.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.labelLarge.copy(brush = brush),
        onTextLayout = { layout -> textWidth.floatValue = layout.size.width.toFloat().coerceAtLeast(1f) },
    )
}
