/*
 * Shows a modal bottom sheet where the user picks what a backup covers, chooses a file through the
 * system document pickers, enters a password and runs BackupManager export or import off the main
 * thread. The two launchers only record the picked Uri and its direction in pendingUri and
 * isExport. A non-null pendingUri opens BackupPasswordDialog, whose confirm handler clears it,
 * sets busy and launches the work in the composition's coroutine scope. While busy is true the
 * sheet cannot be dismissed and every control is disabled. After a successful import, a restart
 * button relaunches MainActivity in a fresh task.
 */
package com.sollarix.ai

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.expressiveButtonShapes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Password-protected backup and restore: backups are saved to / restored from
 * local `.ai` files.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupSettingsSheet(settings: SettingsManager, onDismiss: () -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The switch states start from the persisted settings and survive configuration changes
    // through rememberSaveable. Each toggle writes straight back to settings, so the choices
    // persist without an explicit save.
    var includeChats by rememberSaveable { mutableStateOf(settings.backupIncludeChats) }
    var includeImages by rememberSaveable { mutableStateOf(settings.backupIncludeImages) }
    var includeKeys by rememberSaveable { mutableStateOf(settings.backupIncludeKeys) }
    // pendingUri doubles as the flag that shows the password dialog, and isExport records which
    // launcher filled it. Both are saveable, so the dialog comes back after rotation.
    var pendingUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var isExport by rememberSaveable { mutableStateOf(true) }
    // busy, restored and status use plain remember, so they are not kept across activity
    // recreation.
    var busy by remember { mutableStateOf(false) }
    // confirmValueChange rejects only the move to Hidden while busy, so a swipe cannot close the
    // sheet during a running operation. Other state changes still go through.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> !busy || value != SheetValue.Hidden },
    )
    var restored by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // The callback receives null when the user cancels the picker, and in that case no state
    // changes.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) {
            isExport = true
            pendingUri = uri
        }
    }
    // OpenDocument returns a Uri for reading, so this path marks the pending operation as an
    // import.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            isExport = false
            pendingUri = uri
        }
    }

    if (pendingUri != null) {
        // The confirm handler copies the Uri and direction into locals before clearing pendingUri.
        // Clearing it closes the dialog, and a later pick could change isExport while the
        // coroutine is still running.
        BackupPasswordDialog(
            exporting = isExport,
            onDismiss = { pendingUri = null },
            onConfirm = { password ->
                val uri = pendingUri!!
                val exporting = isExport
                pendingUri = null
                busy = true
                scope.launch {
                    try {
                        // Both calls return a Boolean, and withContext runs the file work on the
                        // IO dispatcher to keep it off the main thread.
                        val ok = withContext(Dispatchers.IO) {
                            if (exporting) {
                                // Images are exported only together with chats. For example, chats
                                // off and images on gives ExportOptions(false, false,
                                // includeKeys), so a hidden images switch that was left on has no
                                // effect.
                                BackupManager.export(
                                    context, uri, password,
                                    BackupManager.ExportOptions(includeChats, includeChats && includeImages, includeKeys),
                                )
                            } else {
                                BackupManager.import(context, uri, password)
                            }
                        }
                        // Set on every run, this is true only for a successful import, so a later
                        // export or any failure hides the restart button again.
                        restored = ok && !exporting
                        // One of four messages is chosen from the direction and the outcome.
                        status = resources.getString(
                            if (exporting) {
                                if (ok) R.string.backup_export_ok else R.string.backup_export_failed
                            } else {
                                if (ok) R.string.backup_import_ok else R.string.backup_import_failed
                            },
                        )
                    } finally {
                        // The finally block runs on success, exception or cancellation. It
                        // overwrites the password characters with zeros and re-enables the
                        // controls.
                        password.fill('\u0000')
                        busy = false
                    }
                }
            },
        )
    }

    // Outside taps and back presses are ignored while busy, which matches the sheet state's own
    // check.
    ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }, sheetState = sheetState) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ExpressivePageHeader(
                title = stringResource(R.string.settings_backup_title),
                subtitle = stringResource(R.string.backup_settings_intro),
                icon = Icons.Rounded.Restore,
            )
            SettingsSwitchRow(
                title = stringResource(R.string.backup_include_chats),
                subtitle = stringResource(R.string.backup_include_chats_sub),
                icon = Icons.Rounded.Chat,
                checked = includeChats,
                onCheckedChange = {
                    if (!busy) {
                        includeChats = it
                        // The !busy check repeats the enabled flag, so a late callback cannot
                        // change settings mid-operation.
                        settings.backupIncludeChats = it
                    }
                },
                enabled = !busy,
            )
            // The images switch appears only while chats are included, mirroring the export rule
            // above.
            if (includeChats) {
                SettingsSwitchRow(
                    title = stringResource(R.string.backup_include_images),
                    subtitle = stringResource(R.string.backup_include_images_sub),
                    icon = Icons.Rounded.Image,
                    checked = includeImages,
                    onCheckedChange = {
                        if (!busy) {
                            includeImages = it
                            settings.backupIncludeImages = it
                        }
                    },
                    enabled = !busy,
                )
            }
            SettingsSwitchRow(
                title = stringResource(R.string.backup_include_keys),
                subtitle = stringResource(R.string.backup_include_keys_sub),
                icon = Icons.Rounded.Key,
                checked = includeKeys,
                onCheckedChange = {
                    if (!busy) {
                        includeKeys = it
                        settings.backupIncludeKeys = it
                    }
                },
                enabled = !busy,
            )
            // The launcher is given a fixed suggested file name, which the user can change in the
            // picker.
            Button(
                onClick = { exportLauncher.launch("AIChat-${BuildConfig.BUILD_NUMBER}.ai") },
                shapes = expressiveButtonShapes,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(stringResource(R.string.backup_export_button)) }
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(stringResource(R.string.backup_restore_button)) }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // CLEAR_TASK combined with NEW_TASK finishes the current task's activities and starts
            // MainActivity anew, so the app starts over on the restored data.
            if (restored) {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(context, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                    content = { Text(stringResource(R.string.backup_restart)) },
                )
            }
        }
    }
}
