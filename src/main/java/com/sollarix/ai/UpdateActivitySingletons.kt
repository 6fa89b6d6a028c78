/*
 * Holds fixed pieces of the update screen's UI, a title, icons and button labels, as composable
 * lambdas built once when the object initialises. Callers can then pass the same instances on
 * every recomposition instead of allocating new ones. Each lambda reads only string resources and
 * icons and captures no outside state.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The title and icons take no arguments; the button contents take the RowScope that a button's
 * content slot supplies.
 */
// Shared by every composition of UpdatesScreen in UpdateActivity.kt.
object UpdateActivitySingletons {
    // Top bar title
    internal val topBarTitle: @Composable () -> Unit = {
        // stringResource resolves the string for the current configuration, so the title follows
        // locale changes.
        Text(
            text = stringResource(R.string.settings_update_title),
        )
    }
    // Top bar back icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.desc_back),
        )
    }
    /**
     * An 18 dp check icon with a null content description, which accessibility services treat as
     * decorative, sized to match the refresh icon below.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
    // Content of the "check again" outlined button
    internal val checkAgainButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // An 8 dp gap separates the refresh icon from its label within the button's row. The
        // RowScope parameter is ignored because no row-specific modifiers are used.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.btn_check_again),
        )
    }
    // Content of the "cancel download" text button
    internal val cancelDownloadButtonContent: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.updates_cancel_download),
        )
    }
}
