/*
 * Holds fixed pieces of Compose UI content for the chat screen as vals of one object: icons and
 * text labels for the top bar, menus, the clear-history dialog, the input bar, the attach menu,
 * the update dialog and message actions. Each lambda is created once, when the object is first
 * used, and callers pass that same instance into their slots. None of the lambdas captures outside
 * variables. Each one reads string resources, theme colours or LocalContentColor only when it
 * composes, so a change of locale or theme still shows up. Lambdas with a RowScope receiver fit
 * row-content slots such as button content, and the plain ones fit icon, title, text and
 * placeholder slots.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NoteAdd
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The chat screen's fixed `@Composable` pieces: icons and labels for the drawer, the top bar and
 * its menu, the clear-history dialog, the input bar and attach menu, the update dialog and the
 * message actions. Each piece is created once, and every use passes that same instance.
 *
 * Where they are used:
 * - ChatScreen takes the drawer, top-bar, menu, dialog, input-bar and attach-menu pieces.
 * - MessageBubble takes the message-action icons, the copy-code icon and the view-file label.
 */
internal object ChatScreenSingletons {
    // ══════════════════════════════════════════════════════════════════════
    // Fixed icons and labels, grouped by where they are shown
    // ══════════════════════════════════════════════════════════════════════

    // --- Top bar & navigation ---

    val newChatButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The icon has no description, so accessibility services read only the label that follows.
        // The 8 dp spacer keeps the 18 dp icon apart from that text.
        Icon(Icons.AutoMirrored.Rounded.NoteAdd, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.desc_new_chat), fontWeight = FontWeight.SemiBold)
    }

    val deleteConversationIcon: @Composable () -> Unit = @Composable {
        // copy changes only the alpha, so the close icon keeps the onSurfaceVariant hue at 70
        // percent opacity.
        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.desc_delete_conversation),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
    }

    val clearHistoryDialogIcon: @Composable () -> Unit = @Composable {
        // The icon is tinted with the theme's error colour and has no description of its own.
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    // --- Dialog: Clear History ---

    val clearHistoryTitle: @Composable () -> Unit = @Composable {
        // Bold title for the clear-history dialog; clearHistoryText supplies its body text.
        Text(stringResource(R.string.dialog_clear_title), fontWeight = FontWeight.Bold)
    }

    val clearHistoryText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.dialog_clear_text))
    }

    val clearButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // RowScope receiver, so this label and the cancel label below drop straight into button
        // content.
        Text(stringResource(R.string.btn_clear))
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.btn_cancel))
    }

    // --- Dropdown menu ---

    val openMenuIcon: @Composable () -> Unit = @Composable {
        // This icon and the MoreVert one below carry descriptions, because they are shown without
        // any text beside them.
        Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.desc_open_menu))
    }

    val moreMenuIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.menu_more))
    }

    val changeModelLabel: @Composable () -> Unit = @Composable {
        // Menu items come in pairs of a Medium-weight label and a leading icon. Each icon has a
        // null description because the label already names the item.
        Text(stringResource(R.string.menu_change_model), fontWeight = FontWeight.Medium)
    }

    val changeModelIcon: @Composable () -> Unit = @Composable {
        // The AutoAwesome and Settings icons are tinted with the primary colour.
        Icon(Icons.Rounded.AutoAwesome, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    val settingsLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.menu_settings), fontWeight = FontWeight.Medium)
    }

    val settingsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Settings, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    val clearHistoryLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.menu_clear_history), fontWeight = FontWeight.Medium)
    }

    val clearHistoryIcon: @Composable () -> Unit = @Composable {
        // Unlike the other menu icons, this one has no tint, so it takes whatever
        // LocalContentColor the menu item provides.
        Icon(Icons.Rounded.DeleteOutline, contentDescription = null)
    }

    // --- Input bar ---

    val removeImageIcon: @Composable () -> Unit = @Composable {
        // Smaller 16 dp close icon with its own description, because nothing else labels the
        // remove-image action.
        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.desc_remove_image),
            modifier = Modifier.size(16.dp))
    }

    val messagePlaceholder: @Composable () -> Unit = @Composable {
        // Placeholder text uses onSurfaceVariant, so it stays visually distinct from text the user
        // has typed.
        Text(stringResource(R.string.placeholder_message),
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val stopIcon: @Composable RowScope.() -> Unit = @Composable {
        // Stop and Send are both 20 dp RowScope icons, so a caller can swap one for the other in
        // the same slot without any change in size.
        Icon(Icons.Rounded.Stop, contentDescription = stringResource(R.string.desc_stop), modifier = Modifier.size(20.dp))
    }

    val sendIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = stringResource(R.string.desc_send), modifier = Modifier.size(20.dp))
    }

    // --- Attach menu ---

    val addImageLabel: @Composable () -> Unit = @Composable {
        // Attach-menu entries follow the same pattern as the dropdown: a Medium label, then a
        // primary-tinted icon with no description.
        Text(stringResource(R.string.desc_add_image), fontWeight = FontWeight.Medium)
    }

    val addImageIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.AddPhotoAlternate, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    val webSearchLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.desc_web_search), fontWeight = FontWeight.Medium)
    }

    val webSearchIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Public, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    // --- Update dialog ---

    val installUpdateLabel: @Composable RowScope.() -> Unit = @Composable {
        // Label for the update dialog's install button, again in RowScope form for button content.
        Text(stringResource(R.string.btn_install_update))
    }

    // --- Miscellaneous ---

    val scrollToBottomIcon: @Composable () -> Unit = @Composable {
        // The arrow icon has a description because it is the only visible content of the
        // scroll-to-bottom control.
        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = stringResource(R.string.desc_scroll_to_bottom))
    }

    val copyCodeIcon: @Composable () -> Unit = @Composable {
        // The copy-code icon uses full-opacity onSurfaceVariant at 18 dp, unlike the
        // message-action copy icon below.
        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.desc_copy_code),
            modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // --- Context Menus (Message Bubble Actions) ---

    val copyIcon: @Composable () -> Unit = @Composable {
        // LocalContentColor.current is read when the icon composes, so the tint follows the
        // enclosing content colour at 80 percent opacity. For example, a bubble that sets white
        // content gives a white icon at alpha 0.8.
        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.desc_action_copy),
            modifier = Modifier.size(17.dp), tint = LocalContentColor.current.copy(alpha = 0.8f))
    }

    val shareIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Share, contentDescription = stringResource(R.string.desc_action_share),
            modifier = Modifier.size(17.dp), tint = LocalContentColor.current.copy(alpha = 0.8f))
    }

    val retryIcon: @Composable () -> Unit = @Composable {
        // Retry is tinted from the theme rather than LocalContentColor, so it ignores the parent's
        // content colour. It is also 18 dp at 60 percent opacity, where copy, share and edit are
        // 17 dp.
        Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.desc_action_retry),
            modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
    }

    val editIcon: @Composable () -> Unit = @Composable {
        // Same size and tint rule as copy and share, so the edit action matches them in every
        // bubble.
        Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.desc_action_edit),
            modifier = Modifier.size(17.dp), tint = LocalContentColor.current.copy(alpha = 0.8f))
    }

    val viewFileLabel: @Composable RowScope.() -> Unit = @Composable {
        // RowScope text label for a view-file button.
        Text(stringResource(R.string.btn_view_file))
    }
}
