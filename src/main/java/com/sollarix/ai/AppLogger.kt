/*
 * Collects this process's own logcat output into a rotating log file under the app's files
 * directory and reports capture state for a log viewer. The collect loop gets the writer lazily,
 * launches logcat, filters its lines to this process and appends them. When logcat stops or fails,
 * the loop records an error and restarts after a delay. The volatile capturing and lastError
 * fields are shared between the collecting thread and callers of stats. Writer creation is
 * serialized by lock and needs appContext to be set first.
 */
package com.sollarix.ai

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Log collector for the in-app log viewer.
 *
 * [start] launches the logcat capture once per process, writing to
 * `filesDir/app_logs`; [clear] deletes those files, [export] zips them to a
 * chosen document, and [recordCrash] appends a redacted crash record.
 */
object AppLogger {
    const val DIRECTORY = "app_logs"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var capturing = false

    @Volatile
    private var lastError: String? = null

    @Volatile
    private var sink: RotatingAppLog? = null

    private val started = AtomicBoolean(false)
    /**
     * Guards creation of sink so that concurrent callers of writer end up sharing a single
     * RotatingAppLog.
     */
    private val lock = Any()

    /** Lazily creates the rotating log file for this process. */
    private fun writer(): RotatingAppLog = synchronized(lock) {
        sink ?: run {
            // requireNotNull throws IllegalArgumentException while appContext is unset; inside
            // collect that lands in the Throwable handler and becomes lastError.
            val context = requireNotNull(appContext)
            // The log name combines the current time in milliseconds with the pid, so each process
            // writes under its own name.
            RotatingAppLog(
                File(context.filesDir, DIRECTORY),
                "${System.currentTimeMillis()}-${android.os.Process.myPid()}",
            ).also { sink = it }
        }
    }

    /**
     * Streams logcat into the log writer until the thread is interrupted,
     * restarting logcat with a back-off whenever it stops or fails.
     */
    private fun collect() {
        // Starts true so logcat filters by --pid itself, and stays false for the rest of the loop
        // once logcat rejects that option.
        var pidFilter = true
        var restarts = 0
        while (!Thread.currentThread().isInterrupted) {
            var process: Process? = null
            try {
                val log = writer()
                log.append("APPLOGGER start version=${BuildConfig.VERSION_NAME} build=${BuildConfig.BUILD_NUMBER} pid=${android.os.Process.myPid()}")
                val command = mutableListOf("/system/bin/logcat", "-b", "all", "-v", "threadtime")
                if (pidFilter) {
                    command += "--pid=${android.os.Process.myPid()}"
                }
                if (restarts > 0) {
                    // Only new lines after a restart.
                    command += listOf("-T", "1")
                }
                command += "*:V"
                // Merging stderr into stdout lets an option-rejection message from logcat reach
                // the read loop below.
                process = ProcessBuilder(command).redirectErrorStream(true).start()
                capturing = true
                lastError = null
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        // Older logcat builds lack --pid; fall back to filtering lines ourselves.
                        if (pidFilter && (line.contains("unrecognized option", ignoreCase = true) ||
                                line.contains("unknown option", ignoreCase = true))
                        ) {
                            pidFilter = false
                            continue
                        }
                        if (!pidFilter && !ownsLine(line, android.os.Process.myPid())) {
                            continue
                        }
                        log.append(line)
                    }
                }
                // Reached when logcat closes its output; waitFor supplies the exit code for the
                // message.
                lastError = "logcat stopped (exit ${process.waitFor()})"
            } catch (e: InterruptedException) {
                // Restoring the interrupt flag keeps the stop request visible to the while
                // condition and to any caller.
                Thread.currentThread().interrupt()
                return
            } catch (e: Throwable) {
                // The error text is redacted and capped at 300 characters before stats exposes it.
                lastError = AppLogRedactor.redact("${e.javaClass.simpleName}: ${e.message ?: ""}").take(300)
            } finally {
                capturing = false
                // Destroying in finally ensures no logcat child outlives an iteration, whether it
                // ended normally or by exception.
                process?.destroy()
            }
            restarts++
            try {
                // Restarts 1 to 3 wait 2 s and later ones wait 30 s; the counter never resets, so
                // a long-running process stays on the slow delay.
                Thread.sleep(if (restarts <= 3) 2000L else 30000L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    /** True if a `threadtime` logcat line (date, time, pid, tid, ...) belongs to [pid]. */
    internal fun ownsLine(line: String, pid: Int): Boolean {
        // Splits into at most 6 fields, so "MM-DD HH:MM:SS.mmm 1234 1240 I Tag: msg" gives
        // parts[2] = "1234". Lines with fewer than 5 fields, such as logcat separator lines,
        // return false.
        val parts = Regex("\\s+").split(line.trim(), 6)
        return parts.size >= 5 && parts[2].toIntOrNull() == pid
    }

    /** The app-*.log files under [context]'s log directory, oldest first (listing creates nothing). */
    private fun logFiles(context: Context): List<File> =
        RotatingAppLog(File(context.filesDir, DIRECTORY), "list").files()

    /** Sets the context used for the log directory and starts the collector thread once per process. */
    fun start(context: Context) {
        val app = context.applicationContext ?: context
        synchronized(lock) {
            // A new context with another files directory (a fresh test application) gets a new sink.
            if (appContext?.filesDir != app.filesDir) sink = null
            appContext = app
        }
        if (started.compareAndSet(false, true)) {
            Thread(::collect, "AppLogger").apply { isDaemon = true }.start()
        }
    }

    /** Appends the crash (thread name and redacted stack trace) to the log; never throws. */
    fun recordCrash(thread: Thread, throwable: Throwable) {
        try {
            writer().append("CRASH thread=${thread.name}\n${throwable.stackTraceToString()}")
        } catch (e: Throwable) {
            lastError = AppLogRedactor.redact("${e.javaClass.simpleName}: ${e.message ?: ""}").take(300)
        }
    }

    fun stats(context: Context): Stats {
        val dir = File(context.filesDir, DIRECTORY)
        val files = logFiles(context)
        return Stats(
            path = dir.absolutePath,
            capturing = capturing,
            files = files.size,
            bytes = files.sumOf { it.length() },
            error = lastError,
        )
    }

    /** Deletes every log file; false if capture was never started or a file could not be deleted. */
    fun clear(): Boolean = synchronized(lock) {
        val context = appContext ?: return false
        // The sink's clear also makes the collector start a new file on its next line.
        runCatching { (sink?.clear() ?: true) and logFiles(context).all { it.delete() } }.getOrDefault(false)
    }

    /** Writes the log files as one zip to [uri]; false when there is none or writing fails. */
    fun export(context: Context, uri: Uri): Boolean = try {
        val files = logFiles(context)
        files.isNotEmpty() && context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
            ZipOutputStream(out).use { zip ->
                for (file in files) {
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } == true
    } catch (e: Exception) {
        false
    }

    /**
     * Snapshot returned by stats for display: directory path, capture flag, file count, total
     * bytes and last error.
     */
    data class Stats(
        val path: String,
        val capturing: Boolean,
        val files: Int,
        val bytes: Long,
        val error: String?,
    )
}
