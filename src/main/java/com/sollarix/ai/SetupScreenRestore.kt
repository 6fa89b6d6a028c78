/*
 * Restores a password-protected backup off the main thread, then either runs the completion
 * callback or puts a localized error into shared Compose state. The caller's password array is
 * zeroed in every case.
 */
package com.sollarix.ai

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    context: Context,
    uri: Uri,
    password: CharArray,
    onRestoreComplete: () -> Unit,
    resources: Resources,
    errorText: MutableState<String>,
) {
    try {
        // The import runs on the IO dispatcher, and execution resumes on the caller's context
        // before the callback or the state write.
        val success = withContext(Dispatchers.IO) {
            BackupManager.import(context, uri, password)
        }
        if (success) {
            onRestoreComplete()
        } else {
            errorText.value = resources.getString(R.string.backup_import_failed)
        }
    } finally {
        // Wipe the password from memory whatever the outcome
        password.fill('\u0000')
    }
}
