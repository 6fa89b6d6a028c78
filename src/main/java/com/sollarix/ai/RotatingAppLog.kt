/*
 * Writes redacted text lines to size-capped log files in one directory, starting a new numbered
 * file when a line would overflow the current one and deleting the oldest files beyond
 * retainedFiles. Every public method locks the instance, which guards current and sequence.
 * files() supplies the oldest-first order that pruning in append depends on.
 */
package com.sollarix.ai

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class RotatingAppLog(
    private val directory: File,
    private val session: String,
    private val maxFileBytes: Int = 1_048_576,
    private val retainedFiles: Int = 8
) {
    private var current: File? = null
    private var sequence = 0

    init {
        // The session pattern keeps path separators out of file names, and the 128-byte floor
        // leaves room for the 13-byte truncation marker.
        require(session.matches(Regex("[A-Za-z0-9_-]+")) && maxFileBytes >= 128 && retainedFiles > 0)
    }

    @Synchronized
    @Throws(IOException::class)
    fun append(raw: String) {
        check(directory.isDirectory || directory.mkdirs()) { "Cannot create log directory" }
        val redacted = AppLogRedactor.redact(raw)
        val limit = minOf(maxFileBytes, 64 * 1024)
        // Over-long lines are cut. With maxFileBytes 128, the text keeps at most 115 bytes, and
        // the marker brings the line to 128.
        val line = "$redacted\n".toByteArray(Charsets.UTF_8).let { bytes ->
            if (bytes.size <= limit) return@let bytes
            val marker = " [truncated]\n".toByteArray(Charsets.UTF_8)
            "${redacted.prefix(limit - marker.size)} [truncated]\n".toByteArray(Charsets.UTF_8)
        }
        // If this line would push the current file past maxFileBytes, a new name is made from the
        // post-incremented sequence, so app-s-000000.log is followed by app-s-000001.log.
        val target = current?.takeIf { it.length() + line.size <= maxFileBytes }
            ?: File(directory, "app-$session-${sequence++.toString().padStart(6, '0')}.log").also { current = it }
        FileOutputStream(target, true).use { it.write(line) }
        // Keep the active file plus the newest (retainedFiles - 1) older ones.
        files().filterNot { it == target }.dropLast(maxOf(retainedFiles - 1, 0)).forEach { it.delete() }
    }

    @Synchronized
    @Throws(IOException::class)
    fun files(): List<File> = (directory.listFiles() ?: emptyArray())
        .filter {
            it.isFile && it.name.startsWith("app-") && it.extension == "log" &&
                it.canonicalFile.parentFile == directory.canonicalFile
        }
        .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })

    @Synchronized
    @Throws(IOException::class)
    fun clear(): Boolean {
        current = null
        // Using map before all means every file gets a delete attempt even after one fails.
        return files().map { it.delete() }.all { it }
    }

    // Longest prefix whose UTF-8 encoding fits in maxBytes, never splitting a surrogate pair.
    private fun String.prefix(maxBytes: Int): String {
        var low = 0
        var high = length
        while (low < high) {
            // Rounding the midpoint up lets low = middle always advance, so the search ends.
            val middle = (low + high + 1) / 2
            if (substring(0, middle).toByteArray(Charsets.UTF_8).size <= maxBytes) low = middle else high = middle - 1
        }
        val end = if (low > 0 && this[low - 1].isHighSurrogate()) low - 1 else low
        return substring(0, end)
    }
}
