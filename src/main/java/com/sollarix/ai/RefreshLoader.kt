/*
 * Captures the loading, context, entries and loadFailed holders once, so refresh can be rerun with
 * no arguments.
 */
package com.sollarix.ai

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RefreshLoader(
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val entries: MutableState<List<ToolFiles.Entry>>,
    private val loadFailed: MutableState<Boolean>,
) {
    suspend operator fun invoke() = refresh(loading, context, entries, loadFailed)
}
