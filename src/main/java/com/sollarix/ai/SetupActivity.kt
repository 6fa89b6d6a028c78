/*
 * Runs the first-run setup flow. It applies the saved theme and checks whether setup is already
 * complete; if so it forwards straight to MainActivity, and otherwise it shows SetupScreen inside
 * a Compose scaffold. On completion the callback writes the non-blank entered keys, then the
 * selected provider's key unless that provider is ChatGPT or the key is blank, and then the
 * provider choice. A restored backup has already written everything. Every exit goes through
 * startMainActivity, so setup never stays beneath MainActivity.
 *
 * Shows a first-run screen where the user picks an AI provider, enters and checks an API key,
 * connects through a ChatGPT card, or restores a backup file with a password. SetupScreen keeps
 * all of its state in remembered Compose state: a per-provider key map seeded from
 * SettingsManager, the key being edited, validation flags, and a pending backup Uri. Pressing the
 * main button checks the key in a coroutine. On success it sets isConnected, and a LaunchedEffect
 * turns that into finish after a short pause. On failure it sets an error and bumps a counter that
 * shakes the key field. SetupSteps and SetupSectionTitle are stateless progress markers driven
 * only by a step number and done flags.
 */
package com.sollarix.ai

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.AIChatTheme
import com.sollarix.ai.ui.theme.expressiveButtonShapes
import com.sollarix.ai.ui.theme.expressiveIconButtonShapes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settingsManager = SettingsManager(this)
        // Apply the theme style from settings.
        setTheme(settingsManager.activityThemeStyle())

        // If setup is already complete, go directly to MainActivity
        if (settingsManager.isSetupComplete()) {
            // Returning here skips setContent entirely; startMainActivity has already called
            // finish.
            startMainActivity()
            return
        }

        setContent {
            AIChatTheme(settingsManager.themeMode) {
                Scaffold { innerPadding ->
                    SetupScreen(
                        settingsManager = settingsManager,
                        onComplete = { apiKey, selectedProvider, allKeys ->
                            // Store all entered keys
                            for ((provider, key) in allKeys) {
                                // Blank entries are never passed to setApiKey, so an empty field
                                // writes nothing for that provider.
                                if (key.isNotBlank()) {
                                    settingsManager.setApiKey(provider, key.trim())
                                }
                            }

                            // Store the key for the selected provider, except for ChatGPT
                            if (selectedProvider != "ChatGPT" && apiKey.isNotBlank()) {
                                // This runs after the loop, so for the selected provider apiKey
                                // replaces any value from allKeys; a blank apiKey writes nothing.
                                settingsManager.setApiKey(selectedProvider, apiKey)
                            }

                            // Save the selected provider
                            settingsManager.selectedProvider = selectedProvider

                            // Start main activity
                            startMainActivity()
                        },
                        onRestoreComplete = {
                            // A restore without keys saves no provider; saving the current one
                            // marks setup as done, so MainActivity does not send the user back.
                            settingsManager.selectedProvider = settingsManager.selectedProvider
                            startMainActivity()
                        },
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // overrideActivityTransition exists only from API 34, so older devices use the deprecated
        // call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        } else {
            // Deprecated in API 34+, replaced by overrideActivityTransition
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // Finishing removes setup from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}

/**
 * Three exits exist. onComplete receives the trimmed key, the chosen provider name and a snapshot
 * of every known key. The ChatGPT card calls onComplete with an empty key and provider "ChatGPT".
 * onRestoreComplete runs only after BackupManager.restore returns without throwing.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SetupScreen(
    settingsManager: SettingsManager,
    modifier: Modifier = Modifier,
    onComplete: (apiKey: String, provider: String, allKeys: Map<String, String>) -> Unit,
    onRestoreComplete: () -> Unit = {}
) {
    // A saved "ChatGPT" choice is mapped to OpenRouter because ChatGPT is offered through its own
    // card and filtered out of the picker. An unset choice already reads as OpenRouter.
    var selectedProvider by remember {
        val saved = settingsManager.selectedProvider
        mutableStateOf(if (saved == "ChatGPT") "OpenRouter" else saved)
    }
    // Read once from settings when first composed; the picker list, the placeholder and the key
    // link are all derived from this value.
    var customProviders by remember { mutableStateOf(settingsManager.customProviders) }
    // Seeded once with every provider's stored key, custom providers included. Blank stored keys
    // are skipped, so a missing entry means no usable key was saved.
    val providerKeys = remember {
        mutableStateMapOf<String, String>().apply {
            Providers.all(customProviders).forEach { provider ->
                settingsManager.getApiKey(provider.name)?.takeIf { it.isNotBlank() }?.let { key ->
                    put(provider.name, key)
                }
            }
        }
    }
    // Starts with the stored key for the initial provider, or empty if there is none; this is the
    // text the field edits.
    var apiKey by remember { mutableStateOf(providerKeys[selectedProvider] ?: "") }
    var passwordVisible by remember { mutableStateOf(false) }
    var isValidating by remember { mutableStateOf(false) }
    var isConnected by remember { mutableStateOf(false) }
    var apiKeyError by remember { mutableStateOf<String?>(null) }
    // Offered when the key could not be checked, so the user can still continue
    var showContinueAnyway by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    val resources = LocalResources.current
    val context = LocalContext.current
    var backupUri by remember { mutableStateOf<Uri?>(null) }

    // Cancels any pending ChatGPT sign-in before leaving. It trims the key, for example "  sk-1 "
    // becomes "sk-1". A blank trimmed key leaves the map entry as it is. onComplete gets toMap(),
    // a plain copy, so later changes to the state map never reach the caller.
    fun finish(key: String) {
        ChatGptAuth.get(context).cancelSignIn()
        val cleanKey = key.trim()
        if (cleanKey.isNotBlank()) providerKeys[selectedProvider] = cleanKey
        onComplete(cleanKey, selectedProvider, providerKeys.toMap())
    }

    // The password dialog stays up while a Uri is pending; dismissing it clears the Uri. The Uri
    // is copied and cleared before the coroutine starts, so the dialog closes at once and a second
    // confirmation cannot reuse it.
    if (backupUri != null) {
        BackupPasswordDialog(false, { backupUri = null }) { password: CharArray ->
            val uri = backupUri!!
            backupUri = null
            scope.launch {
                // runCatching turns any exception from restore into a failure. The error message
                // then appears in the key field's supporting text, because it shares apiKeyError.
                // The slow key derivation runs off the main thread; the password is wiped after.
                val restored = runCatching {
                    withContext(Dispatchers.IO) { BackupManager.restore(context, uri, password) }
                }.isSuccess
                password.fill('\u0000')
                if (restored) {
                    onRestoreComplete()
                } else {
                    apiKeyError = resources.getString(R.string.backup_import_failed)
                }
            }
        }
    }

    // OpenDocument yields null when the user cancels the picker, and nothing happens then. A
    // chosen document sets backupUri, which shows the password dialog on the next composition.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            backupUri = uri
        }
    }
    val pickBackup = { restoreLauncher.launch(arrayOf("*/*")) }

    // Horizontal offset in pixels for the shake, applied through translationX. Each increment of
    // shakeTrigger restarts the effect below. The initial 0 is skipped, so nothing shakes on first
    // composition. One shake is three swings to +15 and -15 plus a return to 0: seven 50 ms steps,
    // about 350 ms.
    val animatableOffset = remember { Animatable(0f) }
    var shakeTrigger by remember { mutableStateOf(0) }
    LaunchedEffect(shakeTrigger) {
        if (shakeTrigger > 0) {
            repeat(3) {
                animatableOffset.animateTo(15f, tween(50))
                animatableOffset.animateTo(-15f, tween(50))
            }
            animatableOffset.animateTo(0f, tween(50))
        }
    }

    // After a successful check, the 700 ms pause lets the "connected" button state show before
    // finish hands off. The picker and the field are frozen meanwhile, so apiKey is the checked key.
    LaunchedEffect(isConnected) {
        if (isConnected) {
            delay(700)
            finish(apiKey)
        }
    }

    // Centres the content at no more than 680 dp wide and makes it scroll. imePadding keeps the
    // lower fields above the on-screen keyboard.
    Column(
        modifier = modifier
            .fillMaxSize()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = 680.dp)
            .verticalScroll(scrollState)
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(8.dp))

        ExpressivePageHeader(
            title = stringResource(R.string.setup_welcome),
            subtitle = stringResource(R.string.setup_subtitle),
            icon = Icons.Rounded.AutoAwesome
        )

        Spacer(Modifier.height(20.dp))

        // The highlighted step is derived from state: 3 once connected, 2 as soon as any non-blank
        // text is typed, otherwise 1. For example, typing "sk" moves the marker from step 1 to
        // step 2.
        SetupSteps(
            current = when {
                isConnected -> 3
                apiKey.isNotBlank() -> 2
                else -> 1
            }
        )

        Spacer(Modifier.height(22.dp))

        // Skips key entry and finish entirely, so any pending ChatGPT sign-in is not cancelled
        // here.
        ChatGptConnectionCard(
            onClick = { onComplete("", "ChatGPT", providerKeys.toMap()) }
        )

        Spacer(Modifier.height(20.dp))

        SetupSectionTitle(1, stringResource(R.string.setup_step_provider), true)
        Spacer(Modifier.height(10.dp))
        // Before switching, the current non-blank key is saved under the old provider, so
        // switching back restores it. The new provider's key comes from the map, then from
        // settings, then empty. Any error and the continue option are reset.
        ProviderPicker(
            selected = selectedProvider,
            onSelect = { provider ->
                // The provider being checked or just connected stays chosen until finish.
                if (isValidating || isConnected) return@ProviderPicker
                if (apiKey.isNotBlank()) providerKeys[selectedProvider] = apiKey
                selectedProvider = provider
                apiKey = providerKeys[provider] ?: settingsManager.getApiKey(provider) ?: ""
                apiKeyError = null
                showContinueAnyway = false
            },
            modifier = Modifier.fillMaxWidth(),
            showCustom = true,
            providers = Providers.all(customProviders).filter { provider ->
                provider.name != "ChatGPT"
            }
        )

        Spacer(Modifier.height(22.dp))

        // Step 1's title always shows the check mark; step 2's shows it only after a successful
        // connection.
        SetupSectionTitle(2, stringResource(R.string.setup_step_key), isConnected)
        Spacer(Modifier.height(10.dp))

        // Every keystroke stores the raw, untrimmed text in the map, so a provider switch or
        // finish always sees the latest edit. Editing also clears the error and hides the continue
        // option.
        OutlinedTextField(
            value = apiKey,
            onValueChange = {
                apiKey = it
                providerKeys[selectedProvider] = it
                apiKeyError = null
                showContinueAnyway = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer(translationX = animatableOffset.value),
            // Frozen while the key is checked and after it connected, so finish saves what was checked.
            enabled = !isValidating && !isConnected,
            label = { Text("API Key") },
            placeholder = { Text(Providers.info(selectedProvider, customProviders).keyPrefix + "\u2026") },
            isError = apiKeyError != null,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { focusManager.clearFocus() }
            ),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            leadingIcon = { Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp)) },
            trailingIcon = {
                if (!isValidating && !isConnected) {
                    IconButton(
                        onClick = { passwordVisible = !passwordVisible },
                        shapes = expressiveIconButtonShapes
                    ) {
                        Icon(
                            if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = stringResource(
                                if (passwordVisible) R.string.desc_hide_api_key else R.string.desc_show_api_key
                            ),
                            modifier = Modifier.size(22.dp)
                        )
                    }
                } else {
                    LoadingIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.primary)
                }
            },
            supportingText = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the error when one is set, otherwise the link for obtaining a key for
                    // this provider.
                    if (apiKeyError != null) {
                        Text(apiKeyError!!, color = MaterialTheme.colorScheme.error)
                    } else {
                        GetKeyLink(selectedProvider, customProviders)
                    }
                }
            }
        )

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.Lock,
                null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.setup_key_privacy),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(20.dp))

        // Read during composition because stringResource cannot be called inside the coroutine.
        // The exception branch uses resources.getString for the same reason.
        val invalidKeyMessage = stringResource(R.string.error_invalid_key)
        Button(
            onClick = {
                focusManager.clearFocus()
                scope.launch {
                    isValidating = true
                    apiKeyError = null
                    showContinueAnyway = false
                    // Provider and trimmed key are captured before suspending. A provider switch
                    // during validation therefore cannot file the result under the wrong name.
                    val provider = selectedProvider
                    val key = apiKey.trim()
                    // Two outcomes are kept apart. A false result means the key was rejected: an
                    // error and a shake, with no continue option. A thrown exception means the key
                    // could not be checked: the message is shown and "Continue anyway" is offered.
                    // isValidating is reset before either branch runs.
                    val result = runCatching {
                        ApiKeyValidator.validate(Providers.info(provider, customProviders), key)
                    }
                    isValidating = false
                    result.onSuccess { valid ->
                        if (valid) {
                            providerKeys[provider] = key
                            isConnected = true
                        } else {
                            apiKeyError = invalidKeyMessage
                            shakeTrigger++
                        }
                    }.onFailure { error ->
                        apiKeyError = resources.getString(R.string.err_network, error.message ?: "")
                        showContinueAnyway = true
                        shakeTrigger++
                    }
                }
            },
            shapes = expressiveButtonShapes,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = apiKey.isNotBlank() && !isValidating && !isConnected
        ) {
            if (isValidating) {
                LoadingIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.setup_validating), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            } else if (isConnected) {
                Icon(Icons.Rounded.CheckCircle, null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.setup_connected), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            } else {
                Text(stringResource(R.string.btn_get_started), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }

        // Appears only after validation threw. It finishes with the current, unchecked key and
        // needs the key to be non-blank.
        if (showContinueAnyway) {
            Spacer(Modifier.height(6.dp))
            TextButton(
                onClick = { finish(apiKey) },
                shapes = expressiveButtonShapes,
                enabled = apiKey.isNotBlank()
            ) {
                Text("Continue anyway")
            }
        }

        // Shown for any error that did not offer "Continue anyway": a rejected key, and also a
        // failed backup restore, since both set apiKeyError. Unlike the button above, it is not
        // disabled for a blank key.
        if (apiKeyError != null && !showContinueAnyway) {
            Spacer(Modifier.height(6.dp))
            TextButton(
                onClick = { finish(apiKey) },
                shapes = expressiveButtonShapes
            ) {
                Text("Skip validation")
            }
        }

        Spacer(Modifier.height(16.dp))

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))

        Spacer(Modifier.height(12.dp))
        Text(
            "Already have a backup?",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(6.dp))
        // Opens the document picker; the password dialog and restore follow once a file is chosen.
        OutlinedButton(
            onClick = {
                pickBackup()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            Text("Restore from backup")
        }

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Draws three equal-width pills numbered 1 to 3 by index. A pill is selected when its number
 * equals current and done when it is lower. For example, current 2 marks pill 1 done with a check,
 * highlights pill 2, and leaves pill 3 plain. A current above 3 would mark all three done.
 */
@Composable
private fun SetupSteps(current: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        listOf(
            stringResource(R.string.setup_step_provider),
            stringResource(R.string.setup_step_key),
            stringResource(R.string.setup_step_chat)
        ).forEachIndexed { index, label ->
            val step = index + 1
            val selected = step == current
            val done = step < current
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(50),
                color = when {
                    selected -> MaterialTheme.colorScheme.primaryContainer
                    done -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.6f)
                    else -> MaterialTheme.colorScheme.surfaceContainerHigh
                },
                border = BorderStroke(
                    1.dp,
                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Done pills gain a small check before the label; labels stay on one line and
                    // ellipsize on narrow screens.
                    if (done) {
                        Icon(
                            Icons.Rounded.Check,
                            null,
                            Modifier.size(13.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        color = when {
                            selected -> MaterialTheme.colorScheme.onPrimaryContainer
                            done -> MaterialTheme.colorScheme.onSecondaryContainer
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Draws a numbered circle beside a bold title. When done is true, the number gives way to a check
 * mark on the secondary container colour instead of the primary one.
 */
@Composable
private fun SetupSectionTitle(step: Int, title: String, done: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(
                    if (done) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.primaryContainer,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (done) {
                Icon(
                    Icons.Rounded.Check,
                    null,
                    Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
            } else {
                Text(
                    step.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
