/*
 * Hosts the updates screen. One SettingsManager is read in onCreate for both the activity theme
 * style and the Compose theme mode, and the screen's back callback finishes the activity.
 *
 * Runs the app-update screen: it fetches an update config for the selected channel, compares it
 * with this build's version code, and lets the user download and install the APK. A LaunchedEffect
 * keyed on the channel and a refresh counter performs the check and writes UpdateState.
 * beginDownload runs the download in the screen's coroutine scope and writes DownloadState. A
 * generation counter shared by both paths tags each download, so progress or results from a
 * cancelled or replaced job are dropped. Install permission is re-read on every resume, and
 * leaving the screen cancels any running download.
 */
package com.sollarix.ai

import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.CloudQueue
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sollarix.ai.ui.theme.AIChatTheme
import com.sollarix.ai.ui.theme.expressiveButtonShapes
import com.sollarix.ai.ui.theme.expressiveIconButtonShapes
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = SettingsManager(this)
        setTheme(settings.activityThemeStyle())
        setContent {
            AIChatTheme(settings.themeMode) {
                UpdatesScreen(settings = settings, onBack = { finish() })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable fun UpdatesScreen(settings: SettingsManager, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per recomposition; every branch below, the check key and the chip selection
    // compare against this value.
    val channel = settings.updateChannel
    // Only its changes matter: incrementing it restarts the check effect even when the channel is
    // unchanged.
    var refresh by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<UpdateState>(UpdateState.Checking) }
    var download by remember { mutableStateOf<DownloadState>(DownloadState.Idle) }
    // Held so that a recheck, the Cancel button and disposal can all cancel the same job; the job
    // runs in scope, not in the check effect, so it is not cancelled automatically on recheck.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    // Bumped whenever a download is started or abandoned so stale callbacks are ignored.
    var generation by remember { mutableIntStateOf(0) }
    var checkedAt by remember { mutableStateOf<String?>(null) }
    // Seeded once here and refreshed only by the resume observer below, so a grant made in system
    // settings shows up when the user comes back.
    var permissionAllowed by remember { mutableStateOf(UpdateInstaller.canInstall(context)) }
    var installerFailed by remember { mutableStateOf(false) }
    // Derived on every recomposition; while true, the channel chips and the Retry button are
    // hidden or disabled, because either would restart the check and cancel the download.
    val downloading = download is DownloadState.Progress
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so the observer is moved if the lifecycle owner changes; onDispose
    // removes it so no stale owner keeps writing to this state.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissionAllowed = UpdateInstaller.canInstall(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on Unit, so this runs only when the screen leaves composition; the delegated read gets
    // whatever job is current at that moment, not the one present at first composition.
    DisposableEffect(Unit) {
        onDispose {
            downloadJob?.cancel()
        }
    }
    // Restarts whenever channel or refresh changes. Bumping generation before cancelling means the
    // old job's CancellationException handler sees a mismatched id and leaves download alone, so
    // the Idle written here stands.
    LaunchedEffect(channel, refresh) {
        generation++
        downloadJob?.cancel()
        download = DownloadState.Idle
        state = UpdateState.Checking
        installerFailed = false
        try {
            // Built on every check. The 8-second connect timeout and 20-second whole-call timeout
            // bound how long the screen can stay in Checking before an exception moves it to
            // Failed.
            val api = Retrofit.Builder().baseUrl(UpdateChannels.BASE_URL).client(OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()).addConverterFactory(GsonConverterFactory.create()).build().create(UpdateApi::class.java)
            val config = api.getUpdateConfig(UpdateChannels.feed(channel))
            // A config the channel rule rejects throws IllegalArgumentException, which the generic
            // catch below turns into Failed, so it is never shown as Ready.
            require(UpdateChannels.accepts(config, channel, context.packageName))
            state = UpdateState.Ready(config)
            // Formatted with the device's 12- or 24-hour time setting; it is shown only while
            // state is Ready.
            checkedAt = DateFormat.getTimeFormat(context).format(Date())
            UpdateChecker.remember(context, config, channel)
            if (config.appLatestCodeVersion > BuildConfig.VERSION_CODE) {
                UpdateInstaller.verifiedCachedApk(context, config.appLatestVersion, config.apkSha256, channel)?.let { download = DownloadState.Ready(it) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // A 404 on the debug channel means nothing is published there and gets its own state;
            // any other HTTP error, or a 404 on release, is Failed.
            state = if (channel == UpdateChannels.DEBUG && error.code() == 404) UpdateState.Unpublished else UpdateState.Failed
        } catch (error: Exception) {
            state = UpdateState.Failed
        }
    }
    // Each call gets a fresh id from generation. Example: a download starts with id 3, and Cancel
    // bumps generation to 4; a late progress callback or finish from job 3 then fails the check
    // and cannot overwrite Idle.
    fun beginDownload(config: AppUpdateConfig) {
        generation++
        val id = generation
        // Written at once so the progress UI and the downloading flag apply before the first byte
        // arrives.
        download = DownloadState.Progress(0L, config.apkSizeBytes)
        downloadJob = scope.launch {
            try {
                val url = requireNotNull(config.downloadUrl)
                require(url.startsWith("https://"))
                val file = UpdateInstaller.download(context, url, UpdateInstaller.apkFile(context, config.appLatestVersion, channel), config.apkSha256) { bytes, total ->
                    if (generation == id) download = DownloadState.Progress(bytes, if (total <= 0L) config.apkSizeBytes else total)
                }
                if (generation == id) download = DownloadState.Ready(file)
            } catch (error: CancellationException) {
                // Resets only if this job is still current; when the cancel came from a recheck or
                // the Cancel button, generation was already bumped and the writer that bumped it
                // owns the state. The exception is then rethrown so the coroutine ends as
                // cancelled.
                if (generation == id) download = DownloadState.Idle
                throw error
            } catch (error: Exception) {
                if (generation == id) download = DownloadState.Failed
            }
        }
    }
    // Non-null only in Ready; every section below that needs the config keys off this value.
    val config = (state as? UpdateState.Ready)?.config
    // Strictly greater: an equal code counts as current, and a lower one selects the "ahead"
    // texts.
    val updateAvailable = config != null && config.appLatestCodeVersion > BuildConfig.VERSION_CODE
    // Required when the feed flags the update as required or its minimum supported code is above
    // this build's code, and only if an update is available at all.
    val required = updateAvailable && config != null && (config.updateRequired || config.minVersionCode > BuildConfig.VERSION_CODE)
    val channelName = stringResource(if (channel == UpdateChannels.DEBUG) R.string.update_channel_debug else R.string.update_channel_release)
    // Inside Ready the order matters: required wins over available, and available wins over ahead;
    // the config null check is there for the smart cast, since config is always set in Ready.
    val titleRes = when (state) {
        UpdateState.Checking -> R.string.updates_checking_title
        UpdateState.Failed -> R.string.updates_failed_title
        UpdateState.Unpublished -> R.string.updates_unpublished_title
        is UpdateState.Ready -> when {
            required -> R.string.updates_required_title
            updateAvailable -> R.string.updates_available_title
            config != null && config.appLatestCodeVersion < BuildConfig.VERSION_CODE -> R.string.updates_ahead_title
            else -> R.string.updates_current_title
        }
    }
    // Chosen by the same rules and order as titleRes, so title and body always describe the same
    // case.
    val bodyRes = when (state) {
        UpdateState.Checking -> R.string.updates_checking_body
        UpdateState.Failed -> R.string.updates_failed_body
        UpdateState.Unpublished -> R.string.updates_unpublished_body
        is UpdateState.Ready -> when {
            required -> R.string.updates_required_body
            updateAvailable -> R.string.updates_available_body
            config != null && config.appLatestCodeVersion < BuildConfig.VERSION_CODE -> R.string.updates_ahead_body
            else -> R.string.updates_current_body
        }
    }
    Scaffold(topBar = { TopAppBar(colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow), title = UpdateActivitySingletons.topBarTitle, navigationIcon = { IconButton(onClick = onBack, shapes = expressiveIconButtonShapes) { UpdateActivitySingletons.backIcon() } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(Modifier.widthIn(max = 680.dp).fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            UpdateSection(stringResource(R.string.update_channel_title)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    UpdateChannels.all.forEach { item ->
                        val selected = channel == item
                        // Switching calls UpdateChecker.clear only on a real change; tapping the
                        // selected chip does nothing.
                        FilterChip(selected = selected, onClick = {
                            if (channel != item) {
                                settings.updateChannel = item
                                UpdateChecker.clear(context)
                            }
                        }, label = { Text(stringResource(if (item == UpdateChannels.DEBUG) R.string.update_channel_debug else R.string.update_channel_release)) }, enabled = !downloading, leadingIcon = if (selected) {
                            { Icon(Icons.Rounded.Verified, null, Modifier.size(18.dp)) }
                        } else null)
                    }
                }
                Text(stringResource(if (channel == UpdateChannels.DEBUG) R.string.update_channel_debug_body else R.string.update_channel_release_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Error colouring covers both a failed check and a required update; otherwise an
            // available update uses primary and every other case secondary.
            Surface(shape = MaterialTheme.shapes.extraLarge, color = if (state == UpdateState.Failed || required) MaterialTheme.colorScheme.errorContainer else if (updateAvailable) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer) {
                Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(when {
                            state == UpdateState.Checking -> Icons.Rounded.Sync
                            state == UpdateState.Unpublished -> Icons.Rounded.CloudQueue
                            state == UpdateState.Failed -> Icons.Rounded.CloudOff
                            updateAvailable -> Icons.Rounded.SystemUpdate
                            else -> Icons.Rounded.Verified
                        }, null, modifier = Modifier.size(36.dp))
                        Text(stringResource(titleRes), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                    }
                    // The large version line appears only for an available update with a non-blank
                    // version name.
                    if (updateAvailable) config?.appLatestVersion?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.displaySmallEmphasized)
                    }
                    Text(stringResource(bodyRes), style = MaterialTheme.typography.bodyMedium)
                    if (state == UpdateState.Checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    checkedAt?.takeIf { state is UpdateState.Ready }?.let { Text(stringResource(R.string.updates_last_checked, it), style = MaterialTheme.typography.labelMedium) }
                    // Incrementing refresh restarts the check effect, which cancels any download;
                    // this is why the button is hidden while downloading.
                    if (state != UpdateState.Checking && !downloading) OutlinedButton(onClick = { refresh++ }, content = UpdateActivitySingletons.checkAgainButtonContent)
                }
            }
            // The install card exists only while a newer version is offered; the config null check
            // lets the branches use config directly.
            if (updateAvailable && config != null) UpdateSection(stringResource(R.string.updates_install_title)) {
                when (val current = download) {
                    is DownloadState.Progress -> {
                        Text(stringResource(R.string.update_status_downloading), style = MaterialTheme.typography.titleSmall)
                        if (current.total > 0L) {
                            // Example: 5,000,000 of 20,000,000 bytes gives 0.25; coerceIn keeps
                            // the bar full if more bytes arrive than the stated total.
                            val fraction = (current.bytes.toFloat() / current.total).coerceIn(0f, 1f)
                            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                            Text(stringResource(R.string.updates_download_bytes, Formatter.formatShortFileSize(context, current.bytes), Formatter.formatShortFileSize(context, current.total)))
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text(Formatter.formatShortFileSize(context, current.bytes))
                        }
                        // Bumping generation first makes the cancelled job's handlers skip their
                        // writes, so the Idle set here is final.
                        TextButton(onClick = {
                            generation++
                            downloadJob?.cancel()
                            download = DownloadState.Idle
                        }) { Text(stringResource(android.R.string.cancel)) }
                    }
                    is DownloadState.Ready -> {
                        // The label depends only on whether the config carries a SHA-256 value,
                        // not on anything the download step returns.
                        if (!config.apkSha256.isNullOrBlank()) Text(stringResource(R.string.updates_download_verified), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        Button(onClick = {
                            installerFailed = false
                            try {
                                // Without permission the button opens the unknown-sources settings
                                // instead of installing; the resume observer then updates
                                // permissionAllowed when the user returns.
                                context.startActivity(if (permissionAllowed) UpdateInstaller.installIntent(context, current.file) else UpdateInstaller.unknownSourcesIntent(context))
                            } catch (error: Exception) {
                                // Any failure to start the activity only sets a flag that shows
                                // the error text below the card; the downloaded file stays Ready.
                                installerFailed = true
                            }
                        }, shapes = expressiveButtonShapes, modifier = Modifier.fillMaxWidth()) {
                            Icon(Icons.Rounded.InstallMobile, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(if (permissionAllowed) R.string.btn_install_update else R.string.updates_allow_install))
                        }
                        if (!permissionAllowed) Text(stringResource(R.string.updates_install_permission), style = MaterialTheme.typography.bodySmall)
                    }
                    else -> {
                        // Covers Idle and Failed; the Failed case adds an error line and relabels
                        // the button as a retry.
                        if (current is DownloadState.Failed) Text(stringResource(R.string.updates_download_error), color = MaterialTheme.colorScheme.error)
                        // Disabled for a null or blank URL, and beginDownload also rejects a null
                        // URL, so a blank URL never starts a download.
                        Button(onClick = { beginDownload(config) }, shapes = expressiveButtonShapes, modifier = Modifier.fillMaxWidth(), enabled = !config.downloadUrl.isNullOrBlank()) {
                            Icon(Icons.Rounded.Download, null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(if (current is DownloadState.Failed) R.string.updates_retry_download else R.string.btn_download_update))
                        }
                    }
                }
                if (installerFailed) Text(stringResource(R.string.updates_installer_error), color = MaterialTheme.colorScheme.error)
            }
            UpdateSection(stringResource(R.string.updates_versions_title)) {
                // The installed rows come from BuildConfig and do not depend on the fetched config.
                UpdateDetail(stringResource(R.string.update_label_installed), stringResource(R.string.updates_version_build, BuildConfig.VERSION_NAME, BuildConfig.BUILD_NUMBER))
                UpdateDetail(stringResource(R.string.updates_installed_channel), stringResource(if (BuildConfig.UPDATE_CHANNEL == UpdateChannels.DEBUG) R.string.update_channel_debug else R.string.update_channel_release))
                config?.let {
                    HorizontalDivider()
                    // Falls back to the numeric version code when the version name is null or
                    // blank.
                    val latest = it.appLatestVersion?.takeIf { version -> version.isNotBlank() } ?: it.appLatestCodeVersion.toString()
                    // The build number is added through the combined format only when it is
                    // non-blank; otherwise only the version is shown.
                    UpdateDetail(stringResource(R.string.updates_latest_channel, channelName), it.buildNumber?.takeIf { build -> build.isNotBlank() }?.let { build -> stringResource(R.string.updates_version_build, latest, build) } ?: latest)
                    // A size of zero or below hides the row instead of showing an empty size.
                    if (it.apkSizeBytes > 0L) UpdateDetail(stringResource(R.string.updates_size_label), Formatter.formatShortFileSize(context, it.apkSizeBytes))
                }
            }
            config?.let {
                UpdateSection(stringResource(R.string.updates_notes_title)) {
                    // Each line is trimmed and then loses one leading "- ", and blank lines are
                    // dropped. Example: "  - Fixed crash\n\n-Note" becomes "Fixed crash" and
                    // "-Note", because the dash must be followed by a space to be stripped.
                    val notes = it.changelog?.lineSequence()?.map { line -> line.trim().removePrefix("- ") }?.filter { line -> line.isNotBlank() }?.toList() ?: emptyList()
                    // A null, empty or all-blank changelog shows the no-notes text instead of an
                    // empty list.
                    if (notes.isEmpty()) Text(stringResource(R.string.updates_no_notes), style = MaterialTheme.typography.bodyMedium)
                    notes.forEach { line ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary); Text(line, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
            }
        }
    }
}

/**
 * Wraps a titled card as a full-width surface with a header row and the caller's content in a
 * padded, evenly spaced column, so every section on the screen shares the same layout.
 */
@Composable private fun UpdateSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Lays out a label and a value as two equal-weight halves of a full-width row, so long values wrap
 * inside their half instead of pushing the label aside.
 */
@Composable private fun UpdateDetail(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}
