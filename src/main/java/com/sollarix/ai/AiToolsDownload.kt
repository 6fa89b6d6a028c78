/*
 * Downloads a URL into a caller-chosen workspace file and reports the outcome as an AiTools.Run,
 * with every failure returned through AiTools.fail instead of thrown. The size limit of 26,214,400
 * bytes (25 × 1024 × 1024) is checked twice: once against the declared Content-Length and again
 * while streaming. The connection is always disconnected in the finally block, including on the
 * early returns.
 */
package com.sollarix.ai

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetch a URL and save its bytes into the sandbox as a real file. Distinct
 * from [fetchPage], which extracts readable *text* for the model to read;
 * capped at 25 MB.
 *
 * Streams to disk with a running byte budget, so an oversized body (or one
 * that doesn't advertise a Content-Length) is rejected and the partial file
 * discarded instead of filling the device.
 */
internal suspend fun downloadFile(url: String, file: File, scope: AiTools.Scope): AiTools.Run {
    // Declared outside the try so the finally block can disconnect whatever was opened, even when
    // an exception is thrown partway through.
    var conn: HttpURLConnection? = null
    // Set once the output file is opened, so a failed stream removes the partial file.
    var started = false
    return try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "AIChat-Android")
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            return AiTools.fail("download", "$url answered HTTP $code. Check the link, or use <fetch> for a web page.")
        }
        // contentLengthLong is -1 when no length is sent, which passes this check and leaves
        // enforcement to the streaming loop.
        val declared = conn.contentLengthLong
        if (declared > 26_214_400L) {
            return AiTools.fail(
                "download",
                "That file is ${declared / 1024 / 1024} MB, over the 25 MB limit."
            )
        }
        file.parentFile?.mkdirs()
        var total = 0L
        conn.inputStream.use { input ->
            FileOutputStream(file).also { started = true }.use { output ->
                val buf = ByteArray(16_384)
                while (true) {
                    val read = input.read(buf)
                    if (read <= 0) break
                    total += read
                    // This runs before the write, so the file never holds bytes past the cap,
                    // although total counts the rejected chunk.
                    if (total > 26_214_400L) {
                        // Bail without keeping the partial file.
                        output.close()
                        file.delete()
                        return AiTools.fail(
                            "download",
                            "Stopped: the file grew past the 25 MB limit."
                        )
                    }
                    output.write(buf, 0, read)
                }
            }
        }
        // Keeps only the media type, so "text/html; charset=utf-8" becomes "text/html".
        val contentType = conn.contentType?.substringBefore(';')?.trim().orEmpty()
        AiTools.Run(
            "download", true, scope.rel(file),
            "Downloaded $url to ${scope.rel(file)} ($total bytes" +
                (if (contentType.isNotEmpty()) ", $contentType" else "") + ")."
        )
    } catch (e: Exception) {
        // Also catches a bad URL and a non-HTTP connection, because the cast to HttpURLConnection
        // throws for those.
        if (started) file.delete()
        AiTools.fail("download", "Could not fetch $url — ${e.message ?: e.javaClass.simpleName}")
    } finally {
        conn?.disconnect()
    }
}
