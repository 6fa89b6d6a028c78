/*
 * Renders one tool-file row per list index. A click records the entry's relative path in
 * previewing, and a long click hands a delete of that path to mutate, together with the shared
 * busy, snackbar, loading, entries and loadFailed holders. Every row reads and writes these same
 * state objects.
 */
package com.sollarix.ai

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The body of each row in the tool-file list: a [ToolFileRow] with a preview action
 * and a delete action that runs through mutate.
 */
internal class ToolFileItemContent(
    private val items: List<ToolFiles.Entry>,
    private val scope: CoroutineScope,
    private val resources: Resources,
    private val context: Context,
    private val previewing: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val entries: MutableState<List<ToolFiles.Entry>>,
    private val loadFailed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, and both click lambdas capture this entry, so each row
        // acts on its own path.
        val entry = items[index]
        // A plain click only sets previewing, while the delete is passed as a lambda, so mutate
        // decides when it runs.
        ToolFileRow(
            entry = entry,
            onClick = { previewing.value = entry.relPath },
            onLongClick = {
                mutate(
                    scope, busy, snackbar, resources,
                    loading, context, entries, loadFailed,
                ) { ToolFiles.delete(context, entry.relPath) }
            },
        )
    }
}
