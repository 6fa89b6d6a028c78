/*
 * Runs the model's native tools (the names NativeTools advertises) on the app's workspace,
 * filesDir/workspace. Every path goes through ToolFiles.resolve, so nothing outside the workspace
 * is read or written; every call is checked against ToolPolicy and the user's settings first, and
 * any failure comes back as fail(name, reason) for the model to read instead of an exception.
 */
package com.sollarix.ai

import android.content.Context
import android.content.Intent
import android.os.StatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless apart from its Scope argument; execute is the entry point, and every other member
 * serves it.
 */
object AiTools {
    /** Every native tool, in the order NativeTools advertises them (and ToolPolicy lists them). */
    val names = listOf(
        "read", "cat", "write", "append", "edit", "replace", "list", "search", "find", "stat", "tail",
        "delete", "mkdir", "move", "copy", "download", "fetch", "upload", "open", "storage", "memory",
        "compact", "websearch", "time", "shell", "exec",
    )

    /** A decoded call: tool name and its scalar arguments as text; body and raw carry tag-parsed text. */
    data class Call(val name: String, val args: Map<String, String>, val body: String, val raw: String)

    /** Outcome of one tool: label is the short UI label (a path, a URL), result the text for the model. */
    data class Run(val name: String, val ok: Boolean, val label: String, val result: String)

    /**
     * What the tools run against: the app context (workspace, device storage, the file screen) and the
     * user's settings (master switch, disabled tools, agent memory). maxChars caps text for the model.
     */
    class Scope(
        val context: Context,
        val settings: SettingsManager = SettingsManager(context),
        val maxChars: Int = 12_000,
    ) {
        /** The canonical workspace root, created on first use. */
        val root: File get() = ToolFiles.root(context).apply { mkdirs() }.canonicalFile

        /** Path of [file] relative to the workspace root with '/' separators ("." for the root itself). */
        fun rel(file: File): String {
            // Reading root also creates the workspace directory and canonicalizes it, so both
            // sides of the comparison have their links and ".." segments resolved.
            val base = root
            val target = file.canonicalFile
            if (target == base) return "."
            // For example, workspace/notes/a.txt gives "notes/a.txt". A canonical target outside
            // the root, such as a link pointing elsewhere, gives a ".." path, and then the
            // absolute path is returned instead.
            return target.relativeToOrNull(base)?.invariantSeparatorsPath
                ?.takeUnless { it.startsWith("..") } ?: target.path
        }
    }

    /**
     * The label is empty because a failure has no path or URL to show.
     */
    fun fail(name: String, message: String): Run = Run(name, false, "", message)

    /** Readable text of an HTML page: scripts, styles and tags dropped, blocks as lines, entities decoded. */
    fun htmlToText(html: String): String {
        // Whole script, style, head and similar blocks go first, so their contents are not left as
        // text once the generic tag pattern strips only the tags. Block tags become newlines
        // before all remaining tags are deleted.
        val text = html
            .replace(Regex("(?is)<(script|style|noscript|head|svg)\\b.*?</\\1\\s*>"), " ")
            .replace(Regex("(?s)<!--.*?-->"), " ")
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?i)</?(p|div|li|ul|ol|tr|table|h[1-6]|section|article|header|footer|pre|blockquote)\\b[^>]*>"), "\n")
            .replace(Regex("(?s)<[^>]*>"), "")
        // Entities are decoded only after tags are removed, so an encoded "&lt;b&gt;" survives as
        // the literal text "<b>". Runs of spaces inside each line collapse to one, and at most one
        // blank line is kept between blocks.
        return decodeEntities(text)
            .replace('\u00a0', ' ')
            .lines()
            .map { it.replace(Regex("[ \\t\\r\\f]+"), " ").trim() }
            .joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * A name missing from the table, or a number that does not parse, leaves the original match in
     * place through the elvis fallback.
     */
    private fun decodeEntities(text: String): String =
        Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").replace(text) { m ->
            val code = m.groupValues[1]
            when {
                // Hex form: "&#x41;" becomes "A".
                code.startsWith("#x") || code.startsWith("#X") -> code.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
                // Decimal form: "&#65;" becomes "A".
                code.startsWith("#") -> code.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) }
                else -> mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
                    "mdash" to "—", "ndash" to "–", "hellip" to "…", "copy" to "©", "rsquo" to "’", "lsquo" to "‘",
                    "rdquo" to "”", "ldquo" to "“")[code]
            } ?: m.value
        }

    /** Runs one native tool call; never throws except for coroutine cancellation. */
    suspend fun execute(call: Call, scope: Scope): Run = withContext(Dispatchers.IO) {
        try {
            // The policy check runs before any file or network work, so a disabled tool has no
            // side effects.
            ToolPolicy.requireAllowed(call.name, scope.settings.toolsEnabled, scope.settings.disabledTools)
            run(call.name, call.args, scope)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting a tool
            // failure.
            throw e
        } catch (e: Throwable) {
            // Every require failure in run arrives here, and its message becomes the text the
            // model reads.
            fail(call.name, e.message ?: e.javaClass.simpleName)
        }
    }

    private suspend fun run(name: String, args: Map<String, String>, scope: Scope): Run {
        // A missing argument reads as an empty string.
        fun arg(key: String) = args[key].orEmpty()
        // True only for "true" in any case, ignoring surrounding spaces; a missing key or any
        // other value is false.
        fun flag(key: String) = args[key]?.trim()?.equals("true", ignoreCase = true) == true
        fun ok(label: String, result: String) = Run(name, true, label, result)
        val cap = scope.maxChars
        return when (name) {
            "read", "cat" -> {
                val file = scope.file(arg("path"))
                require(file.isFile) { "No such file: ${arg("path")}" }
                // Reading cap + 1 characters is enough to tell whether the file is longer than cap
                // without loading all of it.
                val text = file.bufferedReader().use { BoundedText.read(it, cap + 1) }
                // With cap 12,000, a 20,000-character file reads 12,001 characters, which exceeds
                // cap, so the model gets the first 12,000 followed by the truncation note.
                ok(scope.rel(file), if (text.length > cap) text.take(cap) + "\n…[truncated at $cap characters]" else text)
            }
            "write", "append" -> {
                val file = scope.file(arg("path"))
                require(!file.isDirectory) { "${arg("path")} is a directory" }
                file.parentFile?.mkdirs()
                if (name == "write") file.writeText(arg("content")) else file.appendText(arg("content"))
                val verb = if (name == "write") "Wrote" else "Appended"
                // The reported content length counts characters while file.length() counts bytes,
                // so the two differ for non-ASCII text.
                ok(scope.rel(file), "$verb ${arg("content").length} characters to ${scope.rel(file)} (${file.length()} bytes now).")
            }
            "edit" -> {
                val file = scope.textFile(arg("path"))
                val find = arg("find")
                require(find.isNotEmpty()) { "find must not be empty" }
                val text = file.readText()
                // Counts non-overlapping occurrences. For text "aaaa" and find "aa", the indices
                // are 0, then 2, then -1, which ends the sequence, giving 2. A seed of -1 (no
                // occurrence) is cut off by takeWhile.
                val count = generateSequence(text.indexOf(find)) { text.indexOf(find, it + find.length).takeIf { i -> i >= 0 } }
                    .takeWhile { it >= 0 }.count()
                require(count > 0) { "The find text does not occur in ${scope.rel(file)}" }
                // A single occurrence is required unless all=true, so an ambiguous find never
                // edits the wrong place.
                require(count == 1 || flag("all")) { "The find text occurs $count times; add context or set all=true" }
                // replace without all also replaces non-overlapping occurrences, so the reported
                // count matches what changes.
                file.writeText(if (flag("all")) text.replace(find, arg("replace")) else text.replaceFirst(find, arg("replace")))
                ok(scope.rel(file), "Replaced ${if (flag("all")) count else 1} occurrence(s) in ${scope.rel(file)}.")
            }
            "replace" -> {
                val file = scope.textFile(arg("path"))
                // An invalid pattern throws here and reaches the model as a failure message. In
                // the replacement text, '$' and '\' follow Kotlin Regex replacement rules.
                val regex = if (flag("ignorecase")) Regex(arg("pattern"), RegexOption.IGNORE_CASE) else Regex(arg("pattern"))
                val text = file.readText()
                // The count comes from the original text; with first=true the message reports 1
                // instead.
                val count = regex.findAll(text).count()
                require(count > 0) { "The pattern matches nothing in ${scope.rel(file)}" }
                file.writeText(if (flag("first")) regex.replaceFirst(text, arg("replace")) else regex.replace(text, arg("replace")))
                ok(scope.rel(file), "Replaced ${if (flag("first")) 1 else count} match(es) in ${scope.rel(file)}.")
            }
            "list" -> {
                // allowRoot lets an empty or missing path list the workspace root.
                val dir = scope.file(args["path"], allowRoot = true)
                require(dir.isDirectory) { "No such directory: ${arg("path")}" }
                // Directories sort before files, then entries sort by name; only the first 500 are
                // shown.
                val children = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name }))
                val lines = children.take(500).map { if (it.isDirectory) "${it.name}/" else "${it.name} (${it.length()} bytes)" }
                val more = if (children.size > 500) "\n… and ${children.size - 500} more" else ""
                ok(scope.rel(dir), if (lines.isEmpty()) "${scope.rel(dir)} is empty." else "Contents of ${scope.rel(dir)}:\n" + lines.joinToString("\n") + more)
            }
            "search" -> {
                val query = arg("query")
                require(query.isNotBlank()) { "query must not be empty" }
                // The walk stops after 5,000 entries and skips files over 5,000,000 bytes. A file
                // that cannot be read as lines contributes no hits.
                val hits = scope.walk(scope.file(args["path"], allowRoot = true)).filter { it.length() <= 5_000_000 }
                    .flatMap { f ->
                        runCatching { f.readLines() }.getOrDefault(emptyList()).withIndex()
                            .filter { it.value.contains(query, ignoreCase = true) }
                            .map { "${scope.rel(f)}:${it.index + 1}: ${it.value.trim().take(200)}" }
                    }.take(200).toList()
                ok(query, if (hits.isEmpty()) "No matches for \"$query\"." else hits.joinToString("\n").take(cap))
            }
            "find" -> {
                val pattern = arg("pattern")
                val regex = globToRegex(pattern)
                val hits = scope.walk(scope.file(args["path"], allowRoot = true))
                    .filter { regex.matches(if ('/' in pattern) scope.rel(it) else it.name) }
                    .map { scope.rel(it) }.take(500).toList()
                ok(pattern, if (hits.isEmpty()) "No files match $pattern." else hits.joinToString("\n").take(cap))
            }
            "stat" -> {
                val file = scope.file(arg("path"))
                require(file.exists()) { "No such file or directory: ${arg("path")}" }
                val kind = if (file.isDirectory) "directory (${file.list()?.size ?: 0} entries)" else "file"
                ok(scope.rel(file), "Path: ${scope.rel(file)}\nType: $kind\nSize: ${file.length()} bytes\n" +
                    "Modified: ${timestamp(file.lastModified())}\nReadable: ${file.canRead()}\nWritable: ${file.canWrite()}")
            }
            "tail" -> {
                val file = scope.textFile(arg("path"))
                // Defaults to 50 lines, clamped to 1..2,000.
                val count = (args["lines"]?.trim()?.toIntOrNull() ?: 50).coerceIn(1, 2_000)
                val lines = ArrayDeque<String>()
                // The deque holds only the last count lines, so memory stays bounded however long
                // the file is.
                file.forEachLine { lines.addLast(it); if (lines.size > count) lines.removeFirst() }
                ok(scope.rel(file), lines.joinToString("\n").takeLast(cap))
            }
            "delete" -> {
                val file = scope.file(arg("path"))
                // exists() follows links, so a dangling link reports false; the link test lets
                // such an entry still be deleted.
                require(file.exists() || isLink(file)) { "No such file or directory: ${arg("path")}" }
                require(SafeFileTree.delete(file, ::isLink)) { "Could not delete ${scope.rel(file)}" }
                ok(scope.rel(file), "Deleted ${scope.rel(file)}.")
            }
            "mkdir" -> {
                val dir = scope.file(arg("path"))
                // mkdirs() returns false for an existing directory, so the isDirectory check makes
                // the call succeed when the directory is already there.
                require(dir.isDirectory || dir.mkdirs()) { "Could not create ${scope.rel(dir)}" }
                ok(scope.rel(dir), "Directory ${scope.rel(dir)} is ready.")
            }
            "move", "copy" -> {
                val from = scope.file(arg("from"))
                require(from.exists()) { "No such file or directory: ${arg("from")}" }
                // An existing destination directory receives the item under its own name, as in a
                // shell move or copy.
                val dest = scope.file(arg("to")).let { if (it.isDirectory) File(it, from.name) else it }
                // Refuses a destination equal to or under the source. For example, moving "a" to
                // "a/b" is rejected, since copying it there would recurse into itself.
                require(from != dest && !dest.path.startsWith(from.path + File.separator)) { "Cannot $name ${scope.rel(from)} into itself" }
                dest.parentFile?.mkdirs()
                if (name == "copy") {
                    from.copyRecursively(dest, overwrite = true)
                } else if (!from.renameTo(dest)) {
                    from.copyRecursively(dest, overwrite = true)
                    SafeFileTree.delete(from, ::isLink)
                }
                ok(scope.rel(dest), "${if (name == "copy") "Copied" else "Moved"} ${arg("from")} to ${scope.rel(dest)}.")
            }
            "download" -> {
                val url = arg("url").trim()
                require(url.startsWith("http://") || url.startsWith("https://")) { "Only http and https URLs can be downloaded" }
                // The fallback name is the last path segment with query and fragment removed, used
                // only if it contains a dot. A URL ending in "/files/report.pdf?v=2" gives
                // "report.pdf", and one ending in "/" gives "download".
                val fallback = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
                    .takeIf { it.isNotBlank() && '.' in it } ?: "download"
                downloadFile(url, scope.file(args["path"]?.takeIf { it.isNotBlank() } ?: fallback), scope)
            }
            "fetch" -> {
                val url = arg("url").trim()
                require(url.startsWith("http://") || url.startsWith("https://")) { "Only http and https URLs can be fetched" }
                fetchPage(url, scope)
            }
            "upload" -> {
                require(DeviceStorage.granted(scope.context)) { "Storage access is off; the user can allow it in Settings" }
                // Canonicalizing resolves ".." and links before the root check, so a path cannot
                // reach outside shared storage by spelling.
                val source = File(arg("path").trim()).canonicalFile
                val allowed = DeviceStorage.roots(scope.context).map { it.canonicalFile }
                // The separator suffix requires the file to lie strictly below a root and stops a
                // sibling such as "/storage/emulated0x" from matching "/storage/emulated0".
                require(allowed.any { source.path.startsWith(it.path + File.separator) }) {
                    "Only files in shared storage can be uploaded: ${allowed.joinToString { it.path }}"
                }
                require(source.isFile) { "No such file: ${source.path}" }
                // Without a "to" argument, the copy lands in the workspace root under the source's
                // name.
                uploadFile(source, scope.file(args["to"]?.takeIf { it.isNotBlank() } ?: source.name), scope)
            }
            "open" -> {
                val file = scope.file(arg("path"))
                require(file.isFile) { "No such file: ${arg("path")}" }
                // The workspace file screen is the viewer: it opens straight on this file's preview.
                scope.context.startActivity(
                    Intent(scope.context, ToolFilesActivity::class.java)
                        .putExtra(ToolFilesActivity.EXTRA_FILE, scope.rel(file))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                ok(scope.rel(file), "Opened ${scope.rel(file)} for the user.")
            }
            "storage" -> {
                // Without storage permission, shared roots are not listed at all, and the reply
                // explains that upload is unavailable.
                val roots = if (DeviceStorage.granted(scope.context)) DeviceStorage.roots(scope.context) else emptyList()
                val lines = listOf("Workspace: ${scope.root.path}, ${free(scope.root)} free") +
                    (if (roots.isEmpty()) listOf("Shared storage: not allowed (upload is unavailable)")
                    else roots.map { "Shared storage: ${it.path}, ${free(it)} free" })
                ok("storage", lines.joinToString("\n"))
            }
            "memory" -> {
                val content = args["content"]
                val settings = scope.settings
                when {
                    // A call without content reads memory; content that is present but empty takes
                    // the replace branch and clears it.
                    content == null -> ok("memory", settings.agentMemory.ifBlank { "Memory is empty." })
                    args["mode"]?.trim().equals("append", ignoreCase = true) -> {
                        // Old and new text are joined by a newline, and empty parts are dropped,
                        // so appending to empty memory adds no leading blank line.
                        settings.agentMemory = listOf(settings.agentMemory.trimEnd(), content.trim()).filter { it.isNotEmpty() }.joinToString("\n")
                        ok("memory", "Appended to memory (${settings.agentMemory.length} characters now).")
                    }
                    else -> {
                        settings.agentMemory = content.trim()
                        ok("memory", "Memory saved (${settings.agentMemory.length} characters).")
                    }
                }
            }
            "compact" -> {
                // Defaults to 4,000 characters, clamped to 100..50,000.
                val max = (args["max"]?.trim()?.toIntOrNull() ?: 4_000).coerceIn(100, 50_000)
                val before = scope.settings.agentMemory
                // Keep one copy of each line (case-insensitive), then drop the oldest lines until it fits.
                val lines = before.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }.toMutableList()
                // The oldest lines go first but one line always remains; take(max) below then cuts
                // that line if it alone is too long.
                while (lines.size > 1 && lines.joinToString("\n").length > max) lines.removeAt(0)
                val after = lines.joinToString("\n").take(max)
                scope.settings.agentMemory = after
                ok("memory", "Memory compacted from ${before.length} to ${after.length} characters.")
            }
            "websearch" -> {
                val query = arg("query").trim()
                require(query.isNotEmpty()) { "query must not be empty" }
                val results = WebSearch.search(query)
                ok(query, if (results.isEmpty()) "No web results for \"$query\"." else WebSearch.format(results).take(cap))
            }
            "time" -> ok("time", AppClock.context())
            "shell", "exec" -> {
                // The working directory must be inside the workspace; an empty cwd means the
                // workspace root.
                val dir = scope.file(args["cwd"], allowRoot = true)
                require(dir.isDirectory) { "No such directory: ${arg("cwd")}" }
                // Defaults to 30 seconds, clamped to 1..60, then passed to ShellRunner in
                // milliseconds.
                val seconds = (args["timeout"]?.trim()?.toIntOrNull() ?: 30).coerceIn(1, 60)
                val result = ShellRunner.run(arg("command"), dir, seconds * 1_000L, cap)
                val status = when {
                    result.timedOut -> "Timed out after $seconds s."
                    else -> "Exit code: ${result.exitCode}"
                }
                val notes = if (result.truncated) "\n…[output truncated at $cap bytes]" else ""
                // Counts as ok only with exit code 0 and no timeout; the label shows the first 80
                // characters of the command.
                Run(name, result.exitCode == 0 && !result.timedOut, arg("command").take(80),
                    "$status\n${result.output.ifEmpty { "(no output)" }}$notes")
            }
            else -> fail(name, "Unknown tool: $name")
        }
    }

    /** Resolves a model-supplied path inside the workspace, refusing anything that leaves it. */
    private fun Scope.file(path: String?, allowRoot: Boolean = false): File {
        // Backslashes become '/', and leading slashes are removed, so "/notes/a.txt" is treated as
        // the workspace-relative "notes/a.txt".
        val clean = path.orEmpty().trim().replace('\\', '/').trimStart('/')
        val base = root
        // With allowRoot, an empty path or one that canonicalizes to the root, such as "." or
        // "a/..", returns the root directly.
        if (allowRoot && (clean.isEmpty() || File(base, clean).canonicalFile == base)) return base
        // A null from ToolFiles.resolve means the path would leave the workspace, and the call
        // fails with this message.
        return ToolFiles.resolve(context, clean)
            ?: throw IllegalArgumentException("Path must stay inside the workspace: ${path.orEmpty()}")
    }

    /**
     * Used by tools that read existing text; a directory or a missing path fails here.
     */
    private fun Scope.textFile(path: String): File =
        file(path).also { require(it.isFile) { "No such file: $path" } }

    /** lstat-based link test; a path that vanished counts as no link. */
    private fun isLink(file: File): Boolean = runCatching { ToolFiles.isSymbolicLink(file) }.getOrDefault(false)

    /** Files under [dir], not descending into symbolic links. */
    private fun Scope.walk(dir: File): Sequence<File> =
        dir.walkTopDown().onEnter { it == dir || !isLink(it) }.take(5_000).filter { it.isFile }

    /** A glob as a regex: `**` crosses folders, `*` and `?` stay within one name. */
    private fun globToRegex(glob: String): Regex {
        val out = StringBuilder()
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                // Both stars are consumed: this branch advances i once and the loop advances it
                // again. So "**" becomes ".*", which can cross '/'.
                glob.startsWith("**", i) -> { out.append(".*"); i++ }
                c == '*' -> out.append("[^/]*")
                c == '?' -> out.append("[^/]")
                else -> out.append(Regex.escape(c.toString()))
            }
            i++
        }
        // Case-insensitive, and used with matches(), so the whole name or path must fit.
        return Regex(out.toString(), RegexOption.IGNORE_CASE)
    }

    /**
     * Formats in the device's default time zone; Locale.US keeps digits ASCII.
     */
    private fun timestamp(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    /**
     * Sizes are whole megabytes of 1,048,576 bytes; if StatFs throws, File.usableSpace is used
     * instead.
     */
    private fun free(dir: File): String = runCatching { "${StatFs(dir.path).availableBytes / 1_048_576} MB" }
        .getOrElse { "${dir.usableSpace / 1_048_576} MB" }
}
