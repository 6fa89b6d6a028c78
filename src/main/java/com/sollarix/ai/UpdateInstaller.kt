/*
 * Downloads, verifies and hands over the update APK for the updates screen. The APK lands in
 * cache/updates (shared with the installer through the FileProvider that res/xml/file_paths names),
 * is streamed to a temporary file with progress, checked against the feed's SHA-256 and only then
 * renamed into place, so a half-written or tampered file is never offered for install.
 */
package com.sollarix.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object UpdateInstaller {
    private const val APK_TYPE = "application/vnd.android.package-archive"

    // No call timeout: a large APK on a slow link may take minutes; a stalled read still fails.
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /** Whether this app may start the package installer (always true before Android 8). */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** The system page where the user allows this app to install unknown apps. */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /** Opens the system installer on [file] through a read-only content URI. */
    fun installIntent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Fixed cache path per channel and version; the version comes from the feed, so it is reduced to safe characters. */
    fun apkFile(context: Context, versionName: String?, channel: String): File {
        val version = (versionName ?: "latest").replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(context.cacheDir, "updates"), "${UpdateChannels.normalize(channel)}-$version.apk")
    }

    /** The cached APK for this version if its SHA-256 matches [sha256]; null otherwise, never a throw. */
    suspend fun verifiedCachedApk(context: Context, versionName: String?, sha256: String?, channel: String): File? {
        if (sha256.isNullOrBlank()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                apkFile(context, versionName, channel).takeIf { it.isFile && sha256Hex(it).equals(sha256.trim(), ignoreCase = true) }
            }.getOrNull()
        }
    }

    /**
     * Streams [url] into a temporary file beside [target], reporting (bytes, total) on the main
     * thread (total is -1 when the server sends no length), verifies [sha256] when given and
     * renames the file to [target]. Cancelling the coroutine aborts the HTTP call; any failure
     * deletes the partial file and throws.
     */
    suspend fun download(context: Context, url: String, target: File, sha256: String?, onProgress: (Long, Long) -> Unit): File {
        // Its own name per download, so a cancelled download that is still winding down can
        // neither write into nor delete the file of the one that replaced it.
        val temp = File(target.parentFile, "${target.name}.${System.nanoTime()}.part")
        try {
            withContext(Dispatchers.IO) {
                target.parentFile?.mkdirs()
                val call = client.newCall(Request.Builder().url(url).build())
                // A blocked read only notices cancellation when the call itself is cancelled; this
                // child is cancelled together with the download and then cancels the call.
                val cancelHook = launch { try { awaitCancellation() } finally { call.cancel() } }
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        val body = response.body ?: throw IOException("empty body")
                        val total = body.contentLength()
                        val digest = MessageDigest.getInstance("SHA-256")
                        var bytes = 0L
                        var reportedAt = 0L
                        body.byteStream().use { input ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    digest.update(buffer, 0, read)
                                    bytes += read
                                    // At most about ten updates a second keep the UI thread free.
                                    val now = System.currentTimeMillis()
                                    if (now - reportedAt >= 100L) {
                                        reportedAt = now
                                        withContext(Dispatchers.Main) { onProgress(bytes, total) }
                                    }
                                }
                            }
                        }
                        withContext(Dispatchers.Main) { onProgress(bytes, total) }
                        if (total > 0L && bytes != total) throw IOException("truncated: $bytes of $total bytes")
                        val actual = digest.digest().toHex()
                        if (!sha256.isNullOrBlank() && !actual.equals(sha256.trim(), ignoreCase = true)) {
                            throw SecurityException("SHA-256 mismatch: expected $sha256, got $actual")
                        }
                    }
                } finally {
                    cancelHook.cancel()
                }
                target.delete()
                if (!temp.renameTo(target)) throw IOException("cannot move ${temp.name} into place")
            }
            return target
        } finally {
            // Left over only after a failure or cancel; a successful rename has already moved it.
            temp.delete()
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
