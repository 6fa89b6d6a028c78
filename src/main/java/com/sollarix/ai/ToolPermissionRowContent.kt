/*
 * The inside of one row of the tool permissions list (ToolPermissionItemContent wraps it in a
 * clickable surface): the tool's title and name with a switch. Tapping the row or the switch hands
 * the tool name to onChange, which flips it (and its alias) in the user's disabled set.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Click action of a tool row; disabled and allowed are kept so a changed state builds a new action. */
class ToggleAction(
    private val onChange: (String) -> Unit,
    private val disabled: Set<String>,
    private val tool: String,
    private val allowed: Boolean,
) : () -> Unit {
    override fun invoke() = onChange(tool)
}

@Composable
fun ToolPermissionRowContent(tool: String, allowed: Boolean, onChange: (String) -> Unit, disabled: Set<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(toolTitle(tool), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(
                tool, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = allowed, onCheckedChange = { ToggleAction(onChange, disabled, tool, allowed)() })
    }
}

/** The user-facing title of a tool name; unknown names show as they are. */
@Composable
private fun toolTitle(tool: String): String {
    val id = when (tool) {
        "read" -> R.string.tool_title_read
        "cat" -> R.string.tool_title_cat
        "write" -> R.string.tool_title_write
        "append" -> R.string.tool_title_append
        "edit" -> R.string.tool_title_edit
        "replace" -> R.string.tool_title_replace
        "list" -> R.string.tool_title_list
        "search" -> R.string.tool_title_search
        "find" -> R.string.tool_title_find
        "stat" -> R.string.tool_title_stat
        "tail" -> R.string.tool_title_tail
        "delete" -> R.string.tool_title_delete
        "mkdir" -> R.string.tool_title_mkdir
        "move" -> R.string.tool_title_move
        "copy" -> R.string.tool_title_copy
        "download" -> R.string.tool_title_download
        "fetch" -> R.string.tool_title_fetch
        "upload" -> R.string.tool_title_upload
        "open" -> R.string.tool_title_open
        "storage" -> R.string.tool_title_storage
        "memory" -> R.string.tool_title_memory
        "compact" -> R.string.tool_title_compact
        "websearch" -> R.string.tool_title_websearch
        "time" -> R.string.tool_title_time
        "shell" -> R.string.tool_title_shell
        "exec" -> R.string.tool_title_exec
        "mcp_list" -> R.string.mcp_list
        "mcp_call" -> R.string.mcp_call
        else -> return tool
    }
    return stringResource(id)
}
