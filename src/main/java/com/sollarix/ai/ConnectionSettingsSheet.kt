/*
 * Holds fixed slot lambdas for Material 3 text fields, buttons and list items, each a top-level
 * value created once; they are unused, as the sheet below builds its slots inline. The string
 * lookups run only when a slot is composed, so they follow the current locale.
 *
 * Builds the connections bottom sheet. In it the user searches and filters providers, opens a key
 * dialog for one provider, or adds a custom provider. ApiKeyManagerSheet holds the sheet's UI
 * state and a revision counter. ProviderRow draws each list entry, and KeyEditorDialog verifies,
 * stores, activates or removes a key through SettingsManager. Each dialog that changes settings
 * calls back to bump the counter, so the sheet re-reads the providers, the key status and the
 * active provider. Removing a key or deleting a provider also moves the active selection elsewhere
 * when the removed provider was the active one.
 */
package com.sollarix.ai

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.expressiveButtonShapes
import com.sollarix.ai.ui.theme.expressiveIconButtonShapes
import kotlinx.coroutines.launch

/** Static slot contents (labels, icons, button texts) for the connection settings sheet; unused. */
private val connectionsSearchLabel = @Composable { Text(stringResource(R.string.connections_search)) }
/**
 * A null content description makes accessibility services skip this icon, so it conveys nothing on
 * its own.
 */
private val searchIcon =
    @Composable { Icon(Icons.Rounded.Search, contentDescription = null) }
private val connectionsAllLabel = @Composable { Text(stringResource(R.string.connections_all)) }
private val connectionsSavedLabel = @Composable { Text(stringResource(R.string.connections_saved)) }
/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item body; the 16 dp
 * padding applies on all sides of the message.
 */
private val noMatchesText: @Composable LazyItemScope.() -> Unit =
    { Text(stringResource(R.string.connections_no_matches), Modifier.padding(16.dp)) }
/**
 * Lays out the icon, an 8 dp gap and the label in the button row; the icon has no description
 * because the label beside it names the action.
 */
private val addProviderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Add, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.btn_add_provider))
}
private val apiKeyLabel = @Composable { Text(stringResource(R.string.label_api_key)) }
/**
 * The RowScope receiver matches the content parameter of Material 3 buttons, so these lambdas can
 * be passed straight to them.
 */
private val getKeyButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_get_key)) }
private val testUseButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_test_use)) }
private val saveUntestedButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_save_untested)) }
private val useSavedButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_use_saved)) }
/**
 * Destructive actions use the theme's error colour, here and for the delete and confirm-remove
 * texts below.
 */
private val removeKeyButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_remove_key), color = MaterialTheme.colorScheme.error) }
private val deleteProviderButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_delete_provider), color = MaterialTheme.colorScheme.error) }
/**
 * OK and Cancel come from the platform's android.R strings rather than the app's own resources, so
 * they use the system's translations.
 */
private val okButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.ok)) }
private val confirmRemoveButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.connections_confirm_remove), color = MaterialTheme.colorScheme.error) }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }

/**
 * Shows the connections sheet and, above it, at most one key dialog and the custom-provider sheet,
 * each driven by a state holder below. onDismiss goes only to the bottom sheet, so closing an
 * inner dialog leaves the sheet open.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ApiKeyManagerSheet(
    settingsManager: SettingsManager,
    onDismiss: () -> Unit
) {
    // Search text, matched against provider names after trimming and without regard to case.
    val queryState = remember { mutableStateOf("") }
    // When true, only providers whose key is stored are listed.
    val configuredOnlyState = remember { mutableStateOf(false) }
    // Used only as a remember key. Incrementing it makes infos, configured and selectedProvider
    // read settingsManager again, because those plain reads are not observable state.
    val revisionState = remember { mutableIntStateOf(0) }
    // Provider whose key dialog is open; null means no dialog.
    val selectedProviderState = remember { mutableStateOf<Providers.Info?>(null) }
    val customSheetVisibleState = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Collected so that a change in ChatGPT sign-in state recomposes the sheet and refreshes
    // selectedProvider below.
    val chatGptState by ChatGptAuth.get(context).revision.collectAsState()
    // Built-in providers plus custom ones, minus the entry named ChatGPT, which gets its own card
    // above the list instead of a key row.
    val infos = remember(revisionState.intValue) {
        Providers.all(settingsManager.customProviders)
            .filter { it.name != "ChatGPT" }
    }
    // Map from provider name to whether a key is stored, built once per revision so that the row
    // labels and the configured-only filter agree.
    val configured = remember(revisionState.intValue) {
        infos.associate { it.name to settingsManager.hasStoredApiKey(it.name) }
    }
    // Not remembered: it is recomputed on every recomposition from the two filters. For example,
    // the query " gpt " trims to "gpt" and keeps a provider named "MyGPT" whether or not it has a
    // key when configured-only is off. A blank query keeps every provider.
    val filtered = infos.filter { provider ->
        (!configuredOnlyState.value || configured[provider.name] == true) &&
            (queryState.value.isBlank() || provider.name.contains(
                queryState.value.trim(),
                ignoreCase = true,
            ))
    }
    // Name of the active provider, read again when the revision or the ChatGPT auth state changes.
    // It fills the header banner and marks the selected row.
    val selectedProvider = remember(revisionState.intValue, chatGptState) {
        settingsManager.selectedProvider
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Height is capped, and imePadding keeps the search field and the rows above the on-screen
        // keyboard.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 800.dp)
                .imePadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.connections_title),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.connections_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Banner naming the provider that is currently active.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        // The format resource receives the active provider name as its single
                        // argument.
                        Text(
                            text = stringResource(R.string.active_provider_format, selectedProvider),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            item {
                // The card gets a callback that bumps the revision, so any change it reports
                // refreshes the active provider and the key status in this sheet.
                ChatGptConnectionCard({ revisionState.intValue++ })
            }
            item {
                Text(
                    text = stringResource(R.string.connections_api_keys),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Each keystroke updates queryState, which recomputes filtered on the next
                // recomposition.
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.connections_search)) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.Search,
                            contentDescription = null,
                        )
                    },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                // The two chips act as one toggle for configuredOnlyState; exactly one of them is
                // selected at any time.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilterChip(
                        selected = !configuredOnlyState.value,
                        onClick = { configuredOnlyState.value = false },
                        label = { Text(stringResource(R.string.connections_all)) },
                    )
                    FilterChip(
                        selected = configuredOnlyState.value,
                        onClick = { configuredOnlyState.value = true },
                        label = { Text(stringResource(R.string.connections_saved)) },
                    )
                }
            }
            // Shown when no provider passes both filters, for example when the search matches no
            // name.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.connections_no_matches),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Rows are keyed by provider name, so names must be unique across built-in and custom
            // providers for the lazy list. Tapping a row opens the key dialog for that provider.
            items(filtered, key = { it.name }) { provider ->
                ProviderRow(
                    provider = provider,
                    isSelected = provider.name == selectedProvider,
                    isConfigured = configured[provider.name] == true,
                    onClick = { selectedProviderState.value = provider },
                )
            }
            // Opens CustomProviderSheet through customSheetVisibleState.
            item {
                OutlinedButton(
                    onClick = { customSheetVisibleState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = stringResource(R.string.btn_add_provider),
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }

    // Composed after the sheet so the dialog draws above it. onChanged bumps the revision, so the
    // list reflects saves and removals while the dialog stays open.
    selectedProviderState.value?.let { provider ->
        KeyEditorDialog(
            manager = settingsManager,
            info = provider,
            onDismiss = { selectedProviderState.value = null },
            onChanged = { revisionState.intValue++ },
        )
    }

    // The first callback only hides the sheet; the second handles a newly created provider.
    if (customSheetVisibleState.value) {
        CustomProviderSheet(
            settingsManager,
            { customSheetVisibleState.value = false },
            { created ->
                customSheetVisibleState.value = false
                // Refresh first so the sheet re-reads the custom providers with the new entry.
                // Then clear both filters so the new entry cannot be hidden.
                revisionState.intValue++
                configuredOnlyState.value = false
                queryState.value = ""
                // Opens the key dialog straight away for the new provider, resolved by
                // Providers.info against the current custom list.
                selectedProviderState.value = Providers.info(
                    created,
                    settingsManager.customProviders,
                )
            },
        )
    }
}

/**
 * Draws one tappable provider entry: an icon, the name and a status line. The whole surface is the
 * click target and is at least 48dp tall.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProviderRow(
    provider: Providers.Info,
    isSelected: Boolean,
    isConfigured: Boolean,
    onClick: () -> Unit,
) {
    // The selected state wins over configured. An active provider that also has a key shows the
    // selected label, and a row that is neither shows the needs-key label.
    val labelResource = when {
        isSelected -> R.string.badge_active
        isConfigured -> R.string.badge_configured
        else -> R.string.badge_not_configured
    }
    // The active row gets 2dp of tonal elevation so it stands out from the others.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = if (isSelected) 2.dp else 0.dp,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProviderIcon(
                provider.name,
                Modifier.size(28.dp),
            )
            // Weight 1 lets the text column take the remaining width, which pushes the check icon
            // to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = provider.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(labelResource),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // Check icon only on the active row, tinted like the text around it.
                isSelected -> Icon(
                    imageVector = Icons.Rounded.CheckCircle,
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * Dialog for one provider's key. Saving first checks the trimmed key through
 * Providers.verifyApiKey in a coroutine; success stores and activates the key, and failure offers
 * to save it anyway. A stored key can be activated or removed, and a custom provider can be
 * deleted, both after a second confirmation dialog. Every change to settings calls onChanged so
 * the parent list refreshes.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun KeyEditorDialog(
    manager: SettingsManager,
    info: Providers.Info,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Prefilled with the saved key, or empty when getApiKey returns null. It is keyed on
    // info.name, so a different provider starts with fresh text.
    val text = remember(info.name) { mutableStateOf(manager.getApiKey(info.name).orEmpty()) }
    // Whether the key field shows plain text. It goes back to hidden when the key is saved,
    // removed or verified, and when the dialog is dismissed.
    val visible = remember { mutableStateOf(false) }
    // True while verification runs. It disables every control and makes cancel ignore dismiss
    // requests.
    val busy = remember { mutableStateOf(false) }
    // Status line text; null hides the line. The error flag picks its color.
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf(false) }
    // Set when verification threw. It reveals the button that saves the key without verification.
    val unverified = remember { mutableStateOf(false) }
    // These two flags share one confirmation dialog. deleteProvider switches the dialog to the
    // delete wording and also removes the custom entry.
    val confirmRemove = remember { mutableStateOf(false) }
    val deleteProvider = remember { mutableStateOf(false) }
    // Tracks whether a key is saved, which shows or hides the activate and remove buttons. It is
    // updated locally after a store or a removal instead of being re-read.
    val stored = remember {
        mutableStateOf(manager.hasStoredApiKey(info.name))
    }
    // Only providers found in the custom list can be deleted.
    val isCustom = Providers.custom(manager.customProviders, info.name) != null

    // Makes this provider active with its default model. When manager.hasApiKey returns false, it
    // shows an error and returns false without touching the selection. Otherwise it first cancels
    // any ChatGPT sign-in in progress, then sets the provider and model and notifies the parent.
    fun activate(): Boolean {
        if (!manager.hasApiKey(info.name)) {
            error.value = true
            message.value = resources.getString(R.string.connections_saved_unreadable)
            return false
        }
        ChatGptAuth.get(context).cancelSignIn()
        manager.selectedProvider = info.name
        manager.selectedModel = Providers.defaultModel(info.name, manager.customProviders)
        onChanged()
        return true
    }

    // Saves the trimmed field text. If setApiKey returns false, it shows a storage error and
    // leaves all other state as it was. On success it resets the flags, then activates the
    // provider when called after verification, or only notifies the parent otherwise.
    fun store(activateAfter: Boolean) {
        if (!manager.setApiKey(info.name, text.value.trim())) {
            error.value = true
            message.value = resources.getString(R.string.err_key_storage)
            return
        }
        stored.value = true
        visible.value = false
        error.value = false
        unverified.value = false
        // Set first, so a failed activation can replace it with its own error.
        message.value = resources.getString(R.string.msg_key_saved)
        if (activateAfter) {
            // The key is stored even when activation fails, so the parent list still refreshes.
            if (!activate()) onChanged()
        } else {
            onChanged()
        }
    }

    // Switches to another configured provider when the removed one was active.
    fun fallbackIfRemoved() {
        // Nothing to do unless the provider being removed is the active one.
        if (manager.selectedProvider != info.name) return
        // Takes the first other name from getAllConfiguredProviders. That list can contain
        // ChatGPT, which takes its model from the cached model list instead of a default.
        val next = manager.getAllConfiguredProviders().firstOrNull { it != info.name }
        if (next != null) {
            manager.selectedProvider = next
            manager.selectedModel =
                if (next == "ChatGPT") {
                    // The model id becomes empty when no ChatGPT models are cached.
                    ChatGptAuth.get(context).cachedModels().firstOrNull()?.id.orEmpty()
                } else {
                    Providers.defaultModel(next, manager.customProviders)
                }
            return
        }
        // When no other configured provider exists, selection falls back to OpenRouter with its
        // default model.
        manager.selectedProvider = "OpenRouter"
        manager.selectedModel = Providers.defaultModel("OpenRouter")
    }

    // Dismiss action for taps outside the dialog and for back. It does nothing while busy, so the
    // dialog cannot close during a verification. It is remembered per onDismiss, so the lambda is
    // not rebuilt on every recomposition.
    val cancel = remember(onDismiss) {
        {
            if (!busy.value) {
                visible.value = false
                onDismiss()
            }
        }
    }
    // The confirm slot holds only a Cancel button. Save, activate and remove are stacked in the
    // body instead.
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(
                onClick = {
                    visible.value = false
                    onDismiss()
                },
                enabled = !busy.value,
            ) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProviderIcon(
                    info.name,
                    Modifier.size(28.dp),
                )
                Text(info.name)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Endpoint for this provider, looked up with the custom list so a custom entry
                // shows its own URL.
                Text(
                    text = Providers.baseUrl(info.name, manager.customProviders),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = stringResource(R.string.connections_key_privacy),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Editing clears the status message, the error and the unverified flag, so the
                // save-anyway button only ever applies to text that failed verification.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        message.value = null
                        unverified.value = false
                        error.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text(stringResource(R.string.label_api_key)) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    visualTransformation = if (visible.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailingIcon = {
                        IconButton(
                            onClick = { visible.value = !visible.value },
                            enabled = !busy.value,
                            shapes = expressiveIconButtonShapes,
                        ) {
                            Icon(
                                imageVector = if (visible.value) {
                                    Icons.Rounded.VisibilityOff
                                } else {
                                    Icons.Rounded.Visibility
                                },
                                contentDescription = stringResource(
                                    if (visible.value) R.string.desc_hide_api_key else R.string.desc_show_api_key
                                ),
                            )
                        }
                    },
                )
                // Shown only when keyUrl is not blank. If no activity can open the URL, the
                // exception is caught and reported in the status line instead of crashing.
                if (info.keyUrl.isNotBlank()) {
                    TextButton(
                        onClick = {
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.keyUrl)))
                            }.onFailure {
                                error.value = true
                                message.value = resources.getString(R.string.connections_browser_error)
                            }
                        },
                        enabled = !busy.value,
                    ) {
                        Text(text = stringResource(R.string.connections_get_key))
                    }
                }
                // Visible only during verification.
                if (busy.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                message.value?.let { value ->
                    Text(
                        text = value,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (error.value) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }
                // The key is trimmed and captured before launch, so edits made afterwards do not
                // change what is checked. Verification runs in the composition's scope. On success
                // the key is stored and activated. On any exception the key is not stored, and the
                // unverified path opens.
                Button(
                    onClick = {
                        busy.value = true
                        error.value = false
                        message.value = null
                        visible.value = false
                        val key = text.value.trim()
                        scope.launch {
                            runCatching {
                                Providers.verifyApiKey(context, info.name, key, manager.customProviders)
                            }.onSuccess {
                                busy.value = false
                                store(true)
                            }.onFailure {
                                busy.value = false
                                error.value = true
                                unverified.value = true
                                message.value = resources.getString(R.string.connections_check_failed)
                            }
                        }
                    },
                    enabled = !busy.value && text.value.isNotBlank(),
                    shapes = expressiveButtonShapes,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Key,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = stringResource(R.string.connections_test_use),
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // Stores the key as typed without activating it, so the user must then tap the
                // activate button.
                if (unverified.value) {
                    OutlinedButton(
                        onClick = { store(false) },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(
                            text = stringResource(R.string.connections_save_untested),
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                // Shown only once a key is saved. Activation closes the dialog only when it
                // succeeds; otherwise the error message stays visible.
                if (stored.value) {
                    OutlinedButton(
                        onClick = {
                            if (activate()) {
                                onDismiss()
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(
                            text = stringResource(R.string.connections_use_saved),
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                    // Opens the confirmation in key-removal mode.
                    TextButton(
                        onClick = { confirmRemove.value = true },
                        enabled = !busy.value,
                    ) {
                        Text(text = stringResource(R.string.connections_remove_key))
                    }
                }
                // Opens the same confirmation in delete mode.
                if (isCustom) {
                    TextButton(
                        onClick = { deleteProvider.value = true },
                        enabled = !busy.value,
                    ) {
                        Text(text = stringResource(R.string.connections_delete_provider))
                    }
                }
            }
        },
    )

    // Confirmation shared by key removal and custom provider deletion. Dismissing it or cancelling
    // clears both flags.
    if (confirmRemove.value || deleteProvider.value) {
        AlertDialog(
            onDismissRequest = {
                confirmRemove.value = false
                deleteProvider.value = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        manager.setApiKey(info.name, null)
                        if (deleteProvider.value) {
                            // A deletion also drops the custom entry by name before the fallback
                            // runs, so fallbackIfRemoved already sees the shorter list.
                            manager.customProviders =
                                manager.customProviders.filter { it.name != info.name }
                        }
                        fallbackIfRemoved()
                        onChanged()
                        text.value = ""
                        stored.value = false
                        visible.value = false
                        val deleted = deleteProvider.value
                        confirmRemove.value = false
                        deleteProvider.value = false
                        if (deleted) {
                            // Only a deletion closes the key dialog, because the provider no
                            // longer exists. The delete flag was saved before the flags were
                            // cleared. After a key removal the dialog stays open with an empty
                            // field.
                            onDismiss()
                        }
                    },
                ) {
                    Text(text = stringResource(R.string.connections_confirm_remove))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmRemove.value = false
                        deleteProvider.value = false
                    },
                ) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(
                        if (deleteProvider.value) {
                            // The title and body wording follow whichever flag opened the dialog;
                            // the body also receives the provider name.
                            R.string.connections_delete_provider
                        } else {
                            R.string.connections_remove_key
                        },
                    ),
                )
            },
            text = {
                Text(
                    text = stringResource(
                        if (deleteProvider.value) {
                            R.string.connections_delete_confirm
                        } else {
                            R.string.connections_remove_confirm
                        },
                        info.name,
                    ),
                )
            },
        )
    }
}
