/*
 * Draws the app logo as a rounded square in the theme's primary container color, with a centered
 * rounded AutoAwesome icon. Everything is scaled from the single size parameter.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppLogo(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    contentDescription: String? = null,
) {
    // The corner radius is 36% of size and the icon 53%, so the default 40.dp gives 14.4.dp
    // corners and a 21.2.dp icon.
    Surface(
        modifier = modifier.size(size),
        shape = RoundedCornerShape(size * 0.36f),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A null contentDescription makes accessibility services treat the icon as decorative;
            // the tint matches the surface's contentColor.
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.53f),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}
