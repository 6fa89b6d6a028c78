/*
 * The model picker, a bottom sheet opened from the chat screen's menu: chips for the providers
 * that can be used now, a search field, All / Vision filters and the models of the selected
 * provider with the current one marked. Its rows and chips are ModelItemContent and
 * ProviderItemContent; the small pieces they call (label, click and semantics actions) are here.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The sheet reads the usable providers from SettingsManager, then narrows the given models by
 * removing duplicates, applying the vision filter and the search text, and sorting them. Both lazy
 * lists get their keys, content types and item content from small callable classes built around
 * the list and an index, instead of inline lambdas. A chip click goes through
 * SelectProviderAction, which saves the provider before telling the caller, and a row click goes
 * through ModelSelectAction, which reports only the id. The search text and the vision filter are
 * kept with rememberSaveable, so they survive configuration changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerSheet(
    models: List<ModelInfo>,
    settingsManager: SettingsManager,
    onProviderChange: (String) -> Unit,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The fixed labels and icons come from one shared object, so the same lambda instances are
    // passed on every recomposition.
    val pieces = ModelPickerSheetSingletons
    var query by rememberSaveable { mutableStateOf("") }
    var visionOnly by rememberSaveable { mutableStateOf(false) }
    // Recomputed from settings on each recomposition. The custom providers are passed so that
    // custom entries can resolve too.
    val providers = settingsManager.getAllConfiguredProviders().map { Providers.info(it, settingsManager.customProviders) }
    // Duplicates are removed by id first, because lazy list keys must be unique and a repeated key
    // would fail at runtime.
    val shown = models.distinctBy { it.id }
        .filter { !visionOnly || it.supportsVision }
        .filter { query.isBlank() || it.id.contains(query.trim(), true) || it.displayName?.contains(query.trim(), true) == true }
        .sortedWith(ModelInfoDisplayNameComparator())
    // skipPartiallyExpanded opens the sheet at full height straight away.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.label_select_model), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key casts each item to Providers.Info and uses its name, so provider names
                // must be unique.
                items(
                    providers.size,
                    key = ProviderItemKey({ (it as Providers.Info).name }, providers),
                    contentType = ProviderItemContentType(NullItemKey, providers)
                ) { index -> ProviderItemContent(providers, settingsManager, onProviderChange)(this, index) }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = pieces.searchPlaceholder,
                leadingIcon = pieces.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = pieces.clearQueryIcon) }
                },
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The All chip shows its check icon only while it is selected.
                FilterChip(
                    selected = !visionOnly,
                    onClick = { visionOnly = false },
                    label = pieces.allModelsLabel,
                    leadingIcon = if (visionOnly) null else pieces.allModelsCheckIcon
                )
                FilterChip(
                    selected = visionOnly,
                    onClick = { visionOnly = true },
                    label = pieces.visionLabel,
                    leadingIcon = pieces.visionIcon
                )
                Spacer(Modifier.weight(1f))
                // The count reflects the filtered list, and the plural form is picked by its size.
                Text(
                    pluralStringResource(R.plurals.label_model_count, shown.size, shown.size),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (shown.isEmpty()) {
                Text(stringResource(R.string.empty_models_found), Modifier.padding(vertical = 24.dp))
            } else {
                // The list is capped at 480dp so the header and filters stay on screen.
                LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        shown.size,
                        key = ModelItemKey({ (it as ModelInfo).id }, shown),
                        contentType = ModelItemContentType(NullItemKey, shown)
                    ) { index -> ModelItemContent(shown, settingsManager.selectedModel, onSelect)(this, index) }
                }
            }
            Spacer(Modifier.size(16.dp))
        }
    }
}

/** A model row's content: name, id when a display name differs, vision badge and the selection mark. */
@Composable
fun ModelContentLabel(isSelected: Boolean, model: ModelInfo) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                model.displayName ?: model.id,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The id line appears only when a display name exists and differs from the id.
            if (model.displayName != null && model.displayName != model.id) {
                Text(model.id, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (model.supportsVision) {
            Surface(shape = MaterialTheme.shapes.extraSmall, color = MaterialTheme.colorScheme.secondaryContainer,
                content = ModelPickerSheetSingletons.visionBadge)
            Spacer(Modifier.width(8.dp))
        }
        // The selection mark is always drawn and shows whether this row is the current model.
        SelectionIndicator(isSelected, size = 20.dp)
    }
}

/** Click on a model row: reports the model's id. */
class ModelSelectAction(private val onSelect: (String) -> Unit, private val model: ModelInfo) : () -> Unit {
    /**
     * This reports the id, not the display name.
     */
    override fun invoke() = onSelect(model.id)
}

/** Marks the row selected for accessibility services and tests. */
class ModelSemantics(private val isSelected: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = isSelected
    }
}

/** Click on a provider chip: makes it the selected provider, then tells the listener. */
class SelectProviderAction(
    private val provider: Providers.Info,
    private val settings: SettingsManager,
    private val listener: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The selection is saved before the listener runs, so the listener already sees the new
        // provider in settings.
        settings.selectedProvider = provider.name
        listener(provider.name)
    }
}

@Composable
fun ProviderChipLabel(provider: Providers.Info) {
    Text(provider.name)
}

@Composable
fun ProviderChipIcon(provider: Providers.Info) {
    // The icon is picked by provider name and drawn at 18dp.
    ProviderIcon(provider.name, Modifier.size(18.dp))
}
