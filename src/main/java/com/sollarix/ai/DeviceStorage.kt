/*
 * Shared device storage for the upload and storage tools and the diagnostics screen: whether the
 * user allowed the app to read it, and the roots of the mounted volumes (primary first).
 */
package com.sollarix.ai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File

object DeviceStorage {
    /** All-files access on Android 11 and later, the storage read permission before that. */
    fun granted(context: Context): Boolean =
        // isExternalStorageManager() throws when no shared volume is mounted: then nothing is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        else context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** Volume roots: each app-specific external dir (".../Android/data/<pkg>/files") cut back to its volume. */
    fun roots(context: Context): List<File> {
        @Suppress("DEPRECATION")
        val primary = Environment.getExternalStorageDirectory()
        val volumes = context.getExternalFilesDirs(null).filterNotNull().mapNotNull { dir ->
            dir.path.substringBefore("/Android/data/", "").takeIf { it.isNotEmpty() }?.let(::File)
        }
        return (listOfNotNull(primary) + volumes).distinctBy { it.path }.filter { it.isDirectory }
    }
}
