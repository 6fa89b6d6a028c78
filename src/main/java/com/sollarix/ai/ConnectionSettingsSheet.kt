/*
 * Holds the fixed slot lambdas that the connection settings sheet passes to Material 3 text
 * fields, buttons and list items. Each is a top-level value created once, so every recomposition
 * hands the same lambda instance to its slot. The string lookups run only when a slot is composed,
 * so they follow the current locale.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Static slot contents (labels, icons, button texts) used by the connection settings sheet. */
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
