/*
 * Turns relPath into a PreviewState, reading contents only for an existing regular file.
 */
package com.sollarix.ai

import android.content.Context

internal class FilePreviewLoader(
    private val context: Context,
    private val relPath: String,
) {
    operator fun invoke(): PreviewState {
        val file = ToolFiles.resolve(context, relPath)
        // A null resolution or a directory both give false.
        val exists = file != null && file.isFile
        return PreviewState(exists, if (exists) ToolFiles.read(context, relPath) else null)
    }
}
