/*
 * The ChatGPT account card that setup and the API-keys sheet show. It lists the saved accounts of
 * ChatGptAuth with their state (connected, signed out, plan permission), the running operation
 * (checking the network, waiting for the browser) and the last error, and offers sign in / add
 * account, use, reconnect, manage access, sign out and the secure-DNS switch. The browser brings
 * back the screen that started the sign-in (setup or settings), found from the host activity.
 * onClick runs once an operation started here leaves ChatGPT as the active, usable provider.
 */
package com.sollarix.ai

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sollarix.ai.ui.theme.expressiveButtonShapes

// Walks the wrappers of a composition's context to the activity hosting it.
private tailrec fun Context.hostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.hostActivity()
    else -> null
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ChatGptConnectionCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val auth = remember(context) { ChatGptAuth.get(context) }
    val settings = remember(context) { SettingsManager(context) }
    // Setup is brought back after a sign-in started from setup, settings otherwise.
    val returnTo = remember(context) {
        if (context.hostActivity() is SetupActivity) ChatGptBrowserReturn.Target.SETUP
        else ChatGptBrowserReturn.Target.SETTINGS
    }
    val revision by auth.revision.collectAsState()
    val busy by auth.busy.collectAsState()
    val error by auth.error.collectAsState()
    val networkProblem by auth.networkProblem.collectAsState()
    val checking by auth.checkingConnection.collectAsState()
    val secureDns by auth.secureDns.collectAsState()
    // profiles, the active id and the provider are plain reads, refreshed on every store change
    // and at the end of every operation.
    val profiles = remember(revision, busy) { auth.profiles }
    val activeId = remember(revision, busy) { auth.activeClientId }
    val chatGptInUse = remember(revision, busy) { settings.selectedProvider == "ChatGPT" && auth.usable }
    // True from a tap on sign in / use until that operation ends; saved so a recreated screen
    // still reports the outcome.
    var awaiting by rememberSaveable { mutableStateOf(false) }
    var signingIn by rememberSaveable { mutableStateOf(false) }
    var showNetwork by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(busy, awaiting) {
        if (!busy) {
            signingIn = false
            if (awaiting) {
                awaiting = false
                // A sign-in without plan scopes, a failure or a provider change meanwhile ends
                // here without ChatGPT in use, so onClick is not called.
                if (settings.selectedProvider == "ChatGPT" && auth.usable) onClick()
            }
        }
    }

    fun signIn(clientId: String?, consent: Boolean) {
        awaiting = true
        signingIn = true
        auth.signIn(clientId, consent, returnTo)
    }

    ElevatedCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.chatgpt_connection_title), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.chatgpt_connection_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            profiles.forEach { profile ->
                val active = profile.clientId == activeId
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(if (active) R.string.chatgpt_account_label else R.string.chatgpt_saved_account),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(profile.email.ifBlank { profile.subject }, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        stringResource(
                            when {
                                !profile.connected -> R.string.chatgpt_signed_out
                                !profile.planEnabled -> R.string.chatgpt_plan_permission
                                else -> R.string.chatgpt_connected
                            },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (profile.connected && !profile.planEnabled) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        when {
                            // A signed-out account signs in again with its own registration.
                            !profile.connected -> OutlinedButton(
                                onClick = { signIn(profile.clientId, false) },
                                enabled = !busy,
                            ) { Text(stringResource(R.string.chatgpt_reconnect)) }
                            // Re-asks the server for the plan scopes (prompt=consent).
                            !profile.planEnabled -> OutlinedButton(
                                onClick = { signIn(profile.clientId, true) },
                                enabled = !busy,
                            ) { Text(stringResource(R.string.chatgpt_manage_access)) }
                            !(active && chatGptInUse) -> OutlinedButton(
                                onClick = {
                                    awaiting = true
                                    auth.select(profile.clientId)
                                },
                                enabled = !busy,
                            ) { Text(stringResource(R.string.chatgpt_use_account)) }
                        }
                        if (profile.connected) TextButton(
                            onClick = { auth.signOut(profile.clientId) },
                            enabled = !busy,
                        ) { Text(stringResource(R.string.chatgpt_sign_out)) }
                    }
                }
            }
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                when {
                    checking -> Text(stringResource(R.string.chatgpt_checking_network), style = MaterialTheme.typography.bodySmall)
                    signingIn -> {
                        Text(stringResource(R.string.chatgpt_waiting), style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.chatgpt_signin_detail), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            error?.let { message ->
                Text(
                    message.ifBlank { stringResource(R.string.chatgpt_request_error) },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { signIn(null, false) },
                    shapes = expressiveButtonShapes,
                    enabled = !busy,
                ) {
                    Text(stringResource(if (profiles.isEmpty()) R.string.chatgpt_continue else R.string.chatgpt_add_account))
                }
                // In setup, an account already in use continues straight on.
                if (returnTo == ChatGptBrowserReturn.Target.SETUP && chatGptInUse) OutlinedButton(
                    onClick = onClick,
                    enabled = !busy,
                ) { Text(stringResource(R.string.chatgpt_continue)) }
                TextButton(onClick = { showNetwork = !showNetwork }) {
                    Text(stringResource(R.string.chatgpt_network_settings))
                }
            }
            // A DNS failure opens the network settings so the secure-DNS switch is at hand.
            if (showNetwork || networkProblem) SettingsSwitchRow(
                title = stringResource(R.string.chatgpt_secure_dns),
                subtitle = stringResource(R.string.chatgpt_secure_dns_description),
                icon = Icons.Rounded.Dns,
                checked = secureDns,
                onCheckedChange = { auth.setSecureDns(it) },
            )
        }
    }
}
