/*
 * Runs one shell command in a given directory on the IO dispatcher and returns its combined stdout
 * and stderr as UTF-8 text, with the exit code, a timeout flag and a truncation flag. A loop
 * checks for cancellation and the deadline, reads whatever bytes are ready, and otherwise checks
 * for exit and waits 10 ms. The finally block destroys the process and closes its streams on every
 * way out of the loop.
 */
package com.sollarix.ai

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object ShellRunner {
    data class Result(val exitCode: Int?, val output: String, val timedOut: Boolean, val truncated: Boolean)

    suspend fun run(
        command: String,
        directory: File,
        timeoutMillis: Long = 30_000,
        maxBytes: Int = 12_000,
        shell: List<String> = listOf("/system/bin/sh", "-c")
    ): Result = withContext(Dispatchers.IO) {
        /**
         * A failed check throws IllegalArgumentException before any process starts.
         */
        require(command.isNotBlank() && command.length <= 4_000 && timeoutMillis > 0 && maxBytes > 0 && directory.isDirectory)
        /**
         * The command becomes the shell's last argument, e.g. ["/system/bin/sh", "-c", "ls"].
         */
        val process = ProcessBuilder(shell + command).directory(directory).redirectErrorStream(true).start()
        val stream = process.inputStream
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val started = System.nanoTime()
        var truncated = false
        try {
            // Poll without blocking so the timeout and cancellation are honoured.
            while (true) {
                currentCoroutineContext().ensureActive()
                // Elapsed nanoseconds are turned into milliseconds; on timeout the exit code is
                // null and the output is whatever arrived so far.
                if ((System.nanoTime() - started) / 1_000_000 >= timeoutMillis) {
                    return@withContext Result(null, output.toString(Charsets.UTF_8), true, truncated)
                }
                val available = stream.available()
                if (available > 0) {
                    val read = stream.read(buffer, 0, min(available, buffer.size))
                    if (read > 0) {
                        // Only the room left under the cap is stored. With maxBytes 12,000, 11,000
                        // already held and 4,096 read, 1,000 bytes are kept and truncated is set.
                        // Once the cap is reached, later bytes are still read but thrown away.
                        val keep = min(read, maxBytes - output.size())
                        if (keep > 0) output.write(buffer, 0, keep)
                        if (keep < read) truncated = true
                    }
                } else {
                    // exitValue throws while the process runs, which maps to null.
                    val exitCode: Int? = try {
                        process.exitValue()
                    } catch (e: IllegalThreadStateException) {
                        null
                    }
                    // Output written between the poll above and the exit is still in the pipe: read it first.
                    if (exitCode != null && stream.available() == 0) {
                        return@withContext Result(exitCode, output.toString(Charsets.UTF_8), false, truncated)
                    }
                    delay(10)
                }
            }
            @Suppress("UNREACHABLE_CODE") Result(null, "", false, false)
        } finally {
            // Also runs on timeout and on cancellation, so the child process is destroyed in those
            // cases too.
            runCatching { process.destroy() }
            runCatching { stream.close() }
            runCatching { process.outputStream.close() }
            runCatching { process.errorStream.close() }
        }
    }
}
