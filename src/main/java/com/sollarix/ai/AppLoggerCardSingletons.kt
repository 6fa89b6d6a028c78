/*
 * Holds fixed composable text blocks, each showing one localized logger label, kept as object
 * values so every use shares one lambda instance. The first four take a RowScope receiver so they
 * fit slots expecting row-scoped content; the last two take no receiver.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object AppLoggerCardSingletons {

    internal val refreshLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.app_logger_refresh)
        )
    }

    internal val clearLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.app_logger_clear)
        )
    }

    /**
     * Reads the platform's own cancel string from android.R rather than an app resource, so this
     * label follows the system's translation.
     */
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(android.R.string.cancel)
        )
    }

    internal val exportLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.app_logger_export)
        )
    }

    /**
     * Same clear label as clearLabel but without a RowScope receiver, so it fits a slot
     * that takes plain composable content.
     */
    internal val clearTitle: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.app_logger_clear))
    }

    /**
     * Shows the confirmation message text that goes with the clear label.
     */
    internal val clearConfirmText: @Composable (() -> Unit) = {
        Text(text = stringResource(R.string.app_logger_clear_confirm))
    }
}
