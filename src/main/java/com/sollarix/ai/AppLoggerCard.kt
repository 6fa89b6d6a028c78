/*
 * Shows a card for the app's own log capture: it loads AppLogger statistics on the IO dispatcher,
 * shows capture state, log path, file count and total size, and offers export, refresh and clear
 * actions. The integer revision ties these together, because Refresh, a finished export and a
 * finished clear all bump it, and that restarts the stats loader. One busy flag disables the
 * actions and shows a progress bar while an export or clear coroutine runs. status keeps the
 * message from the last operation, and clearing always goes through a confirmation dialog first.
 */
package com.sollarix.ai

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.expressiveButtonShapes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppLoggerCard() {
    val context = LocalContext.current
    // Captured here so the coroutines below can build strings with getString, since stringResource
    // can only be called during composition.
    val resources = context.resources
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Serves only as the produceState key, so its value is never shown; any increment, even one
    // that ends in a failure, forces a fresh stats read.
    var revision by remember { mutableIntStateOf(0) }
    var confirmClear by remember { mutableStateOf(false) }
    // Reloaded whenever revision changes.
    val stats by produceState<AppLogger.Stats?>(null, revision) {
        // Until this first read completes, stats is null, so the stats block is hidden and every
        // file-count check treats it as zero files.
        value = withContext(Dispatchers.IO) { AppLogger.stats(context) }
    }
    // A cancelled picker delivers a null uri, which skips the block entirely and leaves busy and
    // status untouched.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) {
            // Set synchronously in the callback, before the coroutine starts, so the buttons are
            // disabled on the very next recomposition.
            busy = true
            scope.launch {
                try {
                    val exported = withContext(Dispatchers.IO) {
                        AppLogger.export(context, uri)
                    }
                    status = resources.getString(
                        if (exported) R.string.app_logger_export_ok
                        else R.string.app_logger_export_failed,
                    )
                    // The stats are reloaded after every export attempt, whether it succeeded or
                    // failed.
                    revision++
                } finally {
                    // The finally block clears busy even when export throws or the scope is
                    // cancelled, so the buttons cannot stay disabled; the exception itself still
                    // propagates.
                    busy = false
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.app_logger_title),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(R.string.app_logger_description),
            style = MaterialTheme.typography.bodySmall,
        )
        // The label gives capturing priority over error; an error while not capturing reads as
        // unavailable, and neither one reads as starting.
        stats?.let { current ->
            Text(
                stringResource(
                    if (current.capturing) R.string.app_logger_active
                    else if (current.error != null) R.string.app_logger_unavailable
                    else R.string.app_logger_starting,
                ),
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                current.path,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                stringResource(
                    R.string.app_logger_stats,
                    current.files,
                    Formatter.formatShortFileSize(context, current.bytes),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // This error line appears whenever error is set, including while capture is active.
            current.error?.let { error ->
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The name is only a suggestion in the system picker. Export needs at least one file
            // and no running operation.
            Button(
                onClick = { exportLauncher.launch("AIChat-logs-${BuildConfig.BUILD_NUMBER}.zip") },
                shapes = expressiveButtonShapes,
                enabled = !busy && (stats?.files ?: 0) > 0,
            ) { Text(stringResource(R.string.app_logger_export)) }
            OutlinedButton(
                onClick = { revision++ },
                enabled = !busy,
            ) { Text(stringResource(R.string.app_logger_refresh)) }
        }
        TextButton(
            onClick = { confirmClear = true },
            enabled = !busy && (stats?.files ?: 0) > 0,
        ) {
            Text(
                stringResource(R.string.app_logger_clear),
                color = if (!busy && (stats?.files ?: 0) > 0) MaterialTheme.colorScheme.error
                else LocalContentColor.current,
            )
        }
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        status?.let { message ->
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }

    if (confirmClear) {
        // Tapping outside the dialog or pressing Cancel only closes it; busy is raised only when
        // the clear is confirmed.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = AppLoggerCardSingletons.clearTitle,
            text = AppLoggerCardSingletons.clearConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        busy = true
                        scope.launch {
                            try {
                                // Unlike stats and export, clear takes no context.
                                val cleared = withContext(Dispatchers.IO) { AppLogger.clear() }
                                status = resources.getString(
                                    if (cleared) R.string.app_logger_cleared
                                    else R.string.app_logger_clear_failed,
                                )
                                // Bumping revision even on failure makes the shown counts reflect
                                // whatever files remain.
                                revision++
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text(stringResource(R.string.app_logger_clear)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }
}
