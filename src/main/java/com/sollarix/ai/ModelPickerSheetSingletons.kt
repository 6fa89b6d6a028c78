/*
 * Holds fixed content for the model picker sheet: a search placeholder, search and clear icons,
 * two semibold option labels with small check and eye icons, and a compact vision badge. All text
 * comes from stringResource, so it follows the device locale and can only be read during
 * composition. Colors and type styles are read from MaterialTheme when each lambda runs, so they
 * follow the enclosing theme. Each piece is a val in a singleton object, so every reader gets the
 * same lambda instance.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable content used by the model picker sheet.
object ModelPickerSheetSingletons {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.placeholder_search_models))
    }

    /**
     * The tint is taken from the theme's onSurfaceVariant role when composed, and the icon is
     * decorative, so it has no content description.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * This is the only icon here with a content description. It is localized through a string
     * resource and sized at 18dp, slightly larger than the 16dp icons below.
     */
    internal val clearQueryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Clear,
            contentDescription = stringResource(R.string.btn_clear_text),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val allModelsLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_all_models), fontWeight = FontWeight.SemiBold)
    }

    internal val allModelsCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    internal val visionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_vision), fontWeight = FontWeight.SemiBold)
    }

    internal val visionIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Visibility, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * A smaller form of the vision label. It uses bold labelSmall text with 6dp horizontal and 1dp
     * vertical padding, colored with the theme's onSecondaryContainer role.
     */
    internal val visionBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.label_vision),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
