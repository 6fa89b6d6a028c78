/*
 * Rewrites reply text so images render. displayText turns lines holding only an image URL into
 * Markdown and points Markdown images with file paths at local file URIs. materialize writes
 * base64 data images to disk and swaps in their file URI.
 */
package com.sollarix.ai

import android.net.Uri
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Keep model-supplied images direct: normalize a standalone image URL to
 * Markdown, materialize an embedded data image, and show only workspace files
 * that exist through their local file URI.
 */
object ReplyImages {
    /**
     * Matches only a data URL wrapped in parentheses, as in Markdown image syntax. Group 1 is the
     * subtype and group 2 the base64 payload.
     */
    private val embedded =
        Regex(
            """(?<=\()data:image/(png|jpe?g|webp|gif|svg\+xml|avif);base64,([A-Za-z0-9+/=]+)(?=\))""",
            RegexOption.IGNORE_CASE,
        )
    private val direct =
        Regex("""(?im)^\s*(https?://[^\s<>]+\.(?:png|jpe?g|svg|webp|gif|avif)(?:[?#][^\s<>]*)?)\s*$""")
    /**
     * Group 2 excludes colons, so links with a scheme such as https are never treated as files.
     */
    private val workspaceImage =
        Regex("""(!\[[^\]\n]*\]\()([^():\s]+\.(?:png|jpe?g|svg|webp|gif|avif))\)""", RegexOption.IGNORE_CASE)

    fun markdown(url: String): String {
        if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("data:image/")) return ""
        if (url.any { it == '<' || it == '>' || it.isWhitespace() }) return ""
        // Parentheses are percent-encoded so they cannot close the Markdown link early.
        val encoded = url.replace("(", "%28").replace(")", "%29")
        return "\n\n![]($encoded)\n\n"
    }

    fun displayText(
        text: String,
        workspace: File,
    ): String =
        direct.replace(text) { markdown(it.groupValues[1]) }.let { source ->
            workspaceImage.replace(source) { match ->
                val relative = match.groupValues[2]
                val file = runCatching { (if (File(relative).isAbsolute) File(relative) else File(workspace, relative)).canonicalFile }.getOrNull()
                // Only existing regular files inside the workspace are rewritten. Paths escaping
                // via .. and missing files keep the original text. Both sides are canonical, so a
                // workspace reached through a link still matches.
                if (file == null || !file.path.startsWith(workspace.canonicalPath + File.separator) || !file.isFile) {
                    match.value
                } else {
                    "${match.groupValues[1]}${Uri.fromFile(file)})"
                }
            }
        }

    /** Store a data image at its immutable, content-addressed local path. */
    fun materialize(
        text: String,
        directory: File,
    ): String =
        embedded.replace(text) { match ->
            val bytes =
                try {
                    Base64.decode(match.groupValues[2], Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    // Undecodable base64 leaves the matched text as it was.
                    return@replace match.value
                }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            // svg+xml becomes svg, so an image/svg+xml payload is saved with a .svg extension.
            val extension = match.groupValues[1].lowercase(Locale.ROOT).substringBefore('+')
            directory.mkdirs()
            val file = File(directory, "$digest.$extension")
            // Identical bytes give the same name, so an existing file is reused without rewriting.
            if (!file.exists()) {
                // The temp file and rename keep partial data out of the final name. The finally
                // deletes the temp, which does nothing once it is renamed.
                val temp = File.createTempFile("image-", ".tmp", directory)
                try {
                    temp.writeBytes(bytes)
                    // A failed rename still counts as success if the target now exists.
                    if (!temp.renameTo(file) && !file.exists()) error("Could not save reply image")
                } finally {
                    temp.delete()
                }
            }
            Uri.fromFile(file).toString()
        }
}
