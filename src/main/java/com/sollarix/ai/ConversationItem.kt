/*
 * Draws one row of the conversation drawer for the conversation at index in items, styling it as
 * selected when its id matches the view model's current conversation. Tapping the row launches a
 * coroutine that switches the view model to this conversation and then closes the drawer. The
 * trailing button deletes the conversation through the view model at once. The row shows a check
 * icon when selected, the title on one line, and a date built from the conversation's timestamp.
 */
package com.sollarix.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.ConversationItem(
    items: List<Conversation>,
    viewModel: ChatViewModel,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    index: Int
) {
    val conversation = items[index]
    // Selection compares ids, not objects, and when currentConversation is null no row is
    // selected.
    val isSelected = viewModel.currentConversation?.id == conversation.id
    Surface(
        onClick = {
            coroutineScope.launch {
                viewModel.switchConversation(conversation)
                drawerState.close()
            }
        },
        shape = MaterialTheme.shapes.small,
        color = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f)
        } else {
            MaterialTheme.colorScheme.surfaceContainerHigh
        },
        border = if (isSelected) {
            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        },
        tonalElevation = if (isSelected) 2.dp else 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                selected = isSelected
                // Unselected rows set no state description, only selected = false.
                if (isSelected) stateDescription = "Selected"
            }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The weight gives this column all width left after the delete button, so long
                // titles are cut with an ellipsis instead of pushing the button out.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The check appears only on the selected row and moves its title 21 dp to
                        // the right: a 15 dp icon plus 6 dp padding.
                        if (isSelected) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = "Current conversation",
                                modifier = Modifier
                                    .padding(end = 6.dp)
                                    .size(15.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        Text(
                            text = conversation.title,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // A new formatter is built on every composition with the device locale; Date
                    // reads the timestamp as milliseconds since the epoch, shown as month, day and
                    // year.
                    Text(
                        SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                            .format(Date(conversation.timestamp)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Deletion runs straight from the click, outside the coroutine scope, and the
                // drawer stays open.
                IconButton(
                    onClick = {
                        viewModel.deleteConversation(conversation.id)
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .size(36.dp)
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Delete",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
                    )
                }
            }
        }
    }
}
