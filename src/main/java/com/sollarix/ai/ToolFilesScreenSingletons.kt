/*
 * Holds fixed Compose fragments (icons, text labels, a title row with an icon badge, and a
 * full-width progress bar) as values of one object, so each lambda is created once and passed
 * around by reference. Text is looked up with stringResource each time a fragment composes, so it
 * follows the current locale. The title row calls the folder-icon value from inside its badge, so
 * the two must stay together. Values typed with a RowScope or LazyItemScope receiver fit only
 * slots that supply that scope, such as button content or lazy list items.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable content used by the tool files screen.
internal object ToolFilesScreenSingletons {
  /**
   * The folder icon has no content description, so accessibility services skip it and rely on the
   * title text beside it.
   */
  internal val folderIcon: @Composable () -> Unit = { Box(
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      imageVector = Icons.Rounded.FolderOpen,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  } }

  internal val titleRow: @Composable () -> Unit = { Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The 36dp badge centers the 20dp icon, leaving (36 - 20) / 2 = 8dp on each side; the
    // container color is drawn at 70% opacity.
    Surface(
      modifier = Modifier.size(36.dp),
      shape = MaterialTheme.shapes.extraSmall,
      color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f),
    ) {
      folderIcon()
    }
    Spacer(modifier = Modifier.width(12.dp))
    Text(stringResource(R.string.title_tool_files), fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.titleLarge)
  } }

  internal val backIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.desc_back)) }

  /**
   * The error tint sets this action apart in the same color as the delete-all label below.
   */
  internal val deleteAllIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.DeleteSweep,
      contentDescription = stringResource(R.string.desc_delete_all_files), tint =
      MaterialTheme.colorScheme.error) }

  internal val retryLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(R.string.btn_retry)) }

  /**
   * The LazyItemScope receiver lets this bar be emitted only as an item of a lazy list, where it
   * spans the full width.
   */
  internal val progressItem: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier =
      Modifier.fillMaxWidth()) }

  internal val deleteAllLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(R.string.btn_delete_all), color = MaterialTheme.colorScheme.error, fontWeight =
      FontWeight.SemiBold) }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(R.string.btn_cancel)) }

  /**
   * These heading and body texts take no receiver, so they fit plain slots, unlike the RowScope
   * button labels.
   */
  internal val deleteAllTitle: @Composable () -> Unit = { Text(text =
      stringResource(R.string.title_delete_all_files)) }

  internal val deleteAllMessage: @Composable () -> Unit = { Text(text =
      stringResource(R.string.msg_delete_all_files)) }

  internal val deleteFileIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.Rounded.DeleteOutline, contentDescription = stringResource(R.string.desc_delete_file),
      modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error) }

  /**
   * Shows the same string that the icon above uses as its content description, here as visible red
   * label text.
   */
  internal val deleteFileLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(R.string.desc_delete_file), color = MaterialTheme.colorScheme.error, fontWeight
      = FontWeight.SemiBold) }

  internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text =
      stringResource(R.string.btn_close)) }
}
