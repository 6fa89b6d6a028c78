/*
 * Renders a scrollable diagnostics screen that shows build identity, the current AI settings,
 * storage state and bundled release notes, and offers backup, restore and a copy-to-clipboard
 * summary. Context-derived values are read once when the screen appears, while settings values are
 * read on each recomposition. A backup or restore press opens the system document picker. The
 * picked document and the chosen mode go into state, which opens a password dialog. Confirming the
 * dialog launches a coroutine that runs runBackupOrRestore and reports back through callbacks that
 * update the message and busy state. DebugCard and DebugRow give every section the same card and
 * label/value layout.
 */
package com.sollarix.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.AIChatTheme
import com.sollarix.ai.ui.theme.expressiveIconButtonShapes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hosts the diagnostics screen (opened from Settings); back finishes it. */
class DebugActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = SettingsManager(this)
        setTheme(settings.activityThemeStyle())
        setContent {
            AIChatTheme(settings.themeMode) {
                DebugScreen(settings) { finish() }
            }
        }
    }
}

/**
 * Writes ([backup] true) or restores the backup at [uri] off the main thread, reports the outcome
 * through [onMessage], and always wipes [password] and clears the busy state.
 */
suspend fun runBackupOrRestore(
    resources: Resources,
    password: CharArray,
    context: Context,
    uri: Uri,
    backup: Boolean,
    onMessage: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    try {
        val ok = withContext(Dispatchers.IO) {
            if (backup) BackupManager.export(context, uri, password) else BackupManager.import(context, uri, password)
        }
        onMessage(resources.getString(
            if (backup) {
                if (ok) R.string.backup_export_ok else R.string.backup_export_failed
            } else {
                if (ok) R.string.backup_import_ok else R.string.backup_import_failed
            }
        ))
    } finally {
        password.fill('\u0000')
        onBusy(false)
    }
}

/** Debug screen showing build, AI, storage and backup diagnostics. */
@Composable
fun DebugScreen(settingsManager: SettingsManager, onBack: () -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current
    // This scope belongs to the composition, so a backup or restore coroutine launched from the
    // dialog is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val official = AppSigning.isOfficial(context)
    val fingerprint = AppSigning.shortFingerprint(context)
    // These remember calls have no keys, so each value is computed once when the screen enters
    // composition and stays fixed while it is shown, even after a restore started here finishes.
    val conversationCount = remember { ConversationStore(context).listConversations().size }
    val roots = remember { DeviceStorage.roots(context) }
    val granted = remember { DeviceStorage.granted(context) }
    // A missing asset or any read error gives null, which hides the release notes card further
    // down instead of failing the screen.
    val changelog = remember {
        try {
            context.assets.open("changelog.txt").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }
    // The last result text from runBackupOrRestore, shown under the backup buttons until the next
    // result replaces it.
    var backupMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value means the password dialog is open for that document.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    // Selects the direction: true writes a backup, false restores one.
    var pendingBackup by remember { mutableStateOf(false) }
    // Set while an operation runs, and used to disable both backup buttons.
    var busy by remember { mutableStateOf(false) }

    // The dialog is shown exactly while a picked document waits for a password; its dismiss
    // callback clears the uri and closes it.
    if (pendingUri != null) {
        BackupPasswordDialog(pendingBackup, { pendingUri = null }, { password ->
            val backupUri = pendingUri!!
            pendingUri = null; busy = true
            // busy is set to true just before the launch so the buttons are already disabled when
            // the operation starts. The two callbacks let runBackupOrRestore post its message and
            // clear busy when it is done.
            scope.launch { runBackupOrRestore(resources, password, context, backupUri, pendingBackup, { backupMessage = it }, { busy = it }) }
        })
    }
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> uri?.let { pendingBackup = true; pendingUri = it } }
    // Same flow as the backup launcher, but sets restore mode.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { pendingBackup = false; pendingUri = it } }

    // Recomputed only when one of these four keys changes. Theme, key presence and storage values
    // are captured at that moment, so later changes to them alone are not picked up.
    val diagnostics = remember(
        official, fingerprint, settingsManager.selectedProvider, settingsManager.selectedModel
    ) {
        // One plain-text line per field, copied verbatim by the button at the bottom of the
        // screen.
        buildString {
            appendLine("AI Chat diagnostics")
            appendLine("Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.BUILD_NUMBER})")
            appendLine("Build date: ${BuildConfig.BUILD_DATE}")
            appendLine("Official: $official")
            appendLine("Fingerprint: $fingerprint")
            appendLine("Provider: ${settingsManager.selectedProvider}")
            appendLine("Model: ${settingsManager.selectedModel}")
            // Checks the key for the selected provider only, not for any other provider.
            appendLine("Key present: ${settingsManager.hasApiKey(settingsManager.selectedProvider)}")
            appendLine("Storage granted: $granted")
            appendLine("Storage roots: ${roots.joinToString { it.absolutePath }}")
            appendLine("Conversations: $conversationCount")
            appendLine("Theme: ${settingsManager.themeMode}")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_debug)) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        shapes = expressiveIconButtonShapes
                    ) { Text("←") }
                }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The banner switches between primary and error container colours, so an unofficial
            // build stands out.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = if (official)
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
                else MaterialTheme.colorScheme.errorContainer
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        if (official) "Official build" else "Unofficial build",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = if (official) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onErrorContainer
                    )
                    Text(
                        "Signing fingerprint: $fingerprint",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "Official builds are signed with the Example Studio upload key.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            DebugCard("Version") {
                DebugRow("Version name", BuildConfig.VERSION_NAME)
                DebugRow(resources.getString(R.string.updates_build_label), BuildConfig.BUILD_NUMBER)
                DebugRow("Build date", BuildConfig.BUILD_DATE)
            }

            AppLoggerCard()

            DebugCard("AI") {
                DebugRow("Provider", settingsManager.selectedProvider)
                DebugRow("Model", settingsManager.selectedModel)
                DebugRow("API key present", if (settingsManager.hasApiKey(settingsManager.selectedProvider)) "yes" else "no")
                DebugRow("Streaming", if (settingsManager.streamingEnabled) "on" else "off")
                DebugRow("Tools", if (settingsManager.toolsEnabled) "on" else "off")
                DebugRow("Web search", if (settingsManager.webSearchEnabled) "on" else "off")
            }

            DebugCard("Storage") {
                DebugRow("Granted", if (granted) "yes" else "no")
                // An empty list shows "(none)" here, while the copied diagnostics line would be
                // left empty after the colon.
                DebugRow("Roots", if (roots.isEmpty()) "(none)" else roots.joinToString { it.absolutePath })
                // Built directly from filesDir, so this shows the path whether or not the folder
                // exists.
                DebugRow("Workspace", File(context.filesDir, ToolFiles.DIR).absolutePath)
                DebugRow("Conversations", conversationCount.toString())
            }

            DebugCard("Backup & restore") {
                Text(
                    stringResource(R.string.backup_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The suggested name ends with the current epoch milliseconds, so repeated
                    // presses propose distinct file names.
                    OutlinedButton(
                        onClick = { backupLauncher.launch("aichat-backup-${System.currentTimeMillis()}.ai") },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium
                    ) { Text(stringResource(R.string.backup_export_button)) }
                    // Any MIME type is accepted, so a backup file can still be picked even if its
                    // provider does not report it as octet-stream.
                    OutlinedButton(
                        onClick = { restoreLauncher.launch(arrayOf("*/*")) },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium
                    ) { Text(stringResource(R.string.backup_restore_button)) }
                }
                backupMessage?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }

            // Copied into a local so the isNullOrBlank check smart-casts it to a non-null String
            // for Text.
            val notes = changelog
            if (!notes.isNullOrBlank()) {
                DebugCard("Release notes") {
                    Text(
                        notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Copies the remembered diagnostics text, so it matches the state as of the last
            // change to its keys, not necessarily what the cards show.
            OutlinedButton(
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("diagnostics", diagnostics))
                    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            ) { Text("Copy diagnostics") }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Wraps a titled section. content runs in the inner Column's scope, so its rows stack vertically
 * under the title with no spacing of their own.
 */
@Composable
private fun DebugCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * SpaceBetween pushes the value to the right edge; long values such as joined root paths share the
 * row width with the label.
 */
@Composable
private fun DebugRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold
        )
    }
}
