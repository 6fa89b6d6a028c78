/*
 * The form for adding an OpenAI-compatible provider of the user's own: name, base URL, key
 * prefix, tagline, models (comma-separated) and default model. It refuses a blank, built-in or
 * already used name and a URL that is not http(s) with a host, then appends the entry to the
 * saved custom providers and hands its name back.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.URI

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomProviderSheet(
    settingsManager: SettingsManager,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val resources = LocalResources.current
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var keyPrefix by remember { mutableStateOf("") }
    var tagline by remember { mutableStateOf("") }
    var models by remember { mutableStateOf("") }
    var defaultModel by remember { mutableStateOf("") }
    var nameError by remember { mutableStateOf<String?>(null) }
    var urlError by remember { mutableStateOf<String?>(null) }

    fun save() {
        val cleanName = name.trim()
        val existing = settingsManager.customProviders
        // Names are compared without case, so "openai" cannot shadow the built-in OpenAI.
        nameError = when {
            cleanName.isEmpty() -> resources.getString(R.string.custom_provider_name_blank)
            Providers.ALL.any { it.name.equals(cleanName, ignoreCase = true) } ->
                resources.getString(R.string.custom_provider_name_builtin)
            existing.any { it.name.equals(cleanName, ignoreCase = true) } ->
                resources.getString(R.string.custom_provider_name_taken)
            else -> null
        }
        val cleanUrl = url.trim()
        val uri = runCatching { URI(cleanUrl) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        urlError = if ((scheme == "http" || scheme == "https") && !uri?.host.isNullOrBlank()) null
        else resources.getString(R.string.custom_provider_url_invalid)
        if (nameError != null || urlError != null) return
        val modelList = models.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        settingsManager.customProviders = existing + Providers.Custom(
            name = cleanName,
            baseUrl = cleanUrl,
            keyPrefix = keyPrefix.trim(),
            tagline = tagline.trim(),
            models = modelList,
            defaultModel = defaultModel.trim().ifEmpty { modelList.firstOrNull().orEmpty() },
        )
        onCreated(cleanName)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ExpressivePageHeader(
                title = stringResource(R.string.custom_provider_title),
                subtitle = stringResource(R.string.custom_provider_subtitle),
                icon = Icons.Rounded.Add,
            )
            Field(name, { name = it; nameError = null }, R.string.label_provider_name,
                stringResource(R.string.custom_provider_name_hint), nameError)
            Field(url, { url = it; urlError = null }, R.string.label_provider_url,
                stringResource(R.string.custom_provider_url_hint), urlError, KeyboardType.Uri)
            Field(keyPrefix, { keyPrefix = it }, R.string.label_provider_key_prefix,
                stringResource(R.string.custom_provider_key_prefix_help), null)
            Field(tagline, { tagline = it }, R.string.label_provider_tagline,
                stringResource(R.string.custom_provider_tagline_hint), null)
            Field(models, { models = it }, R.string.label_provider_models,
                stringResource(R.string.custom_provider_models_help), null)
            Field(defaultModel, { defaultModel = it }, R.string.label_provider_default_model, null, null)
            Button(onClick = { save() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.btn_add_provider))
            }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.btn_cancel))
            }
        }
    }
}

/** One single-line field; the error, when set, replaces the help text below it. */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    help: String?,
    error: String?,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        isError = error != null,
        supportingText = (error ?: help)?.let { text ->
            { Text(text, color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = MaterialTheme.shapes.medium,
    )
}
