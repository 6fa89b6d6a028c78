/*
 * Keeps model-generated files in one workspace directory under the app's files dir, and lists,
 * reads, deletes or clears them by relative path. Every caller path goes through resolve, which
 * canonicalizes it and rejects anything landing on or outside the root, so `..` segments and
 * outward symlinks are refused. Listing never descends into symlinked directories, and deletion
 * passes the lstat-based isSymbolicLink check to SafeFileTree.delete.
 */
package com.sollarix.ai

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * Reads and manages model-generated files. Generated output is kept together in `files/workspace/`.
 * Files are referenced only by relative path; path traversal is blocked outside the workspace.
 */
object ToolFiles {

    const val DIR = "workspace"
    const val MAX_PREVIEW_CHARS = 200_000

    /** Workspace root directory (the read/write sandbox for model-generated files). */
    fun root(context: Context): File = File(context.filesDir, DIR)

    data class Entry(val relPath: String, val name: String, val size: Long, val modified: Long)

    /**
     * Lists workspace files (recursively, newest first); directories that appear as symbolic links
     * and directories outside the workspace are not followed.
     */
    fun list(context: Context): List<Entry> {
        val root = root(context)
        if (!root.exists()) return emptyList()
        // The walk stops after 5000 entries, directories included, before filtering to files, so a
        // huge tree gives a partial list. onEnter skips symlinked directories and any directory
        // whose canonical path leaves the root.
        return root.walkTopDown()
            .onEnter { it == root || (!isSymbolicLink(it) && relPath(root, it) != null) }
            .take(5000)
            .filter { it.isFile }
            .mapNotNull { f ->
                val rel = relPath(root, f) ?: return@mapNotNull null
                Entry(rel, f.name, f.length(), f.lastModified())
            }
            .sortedByDescending { it.modified }
            .toList()
    }

    /**
     * Resolves a relative path to a file inside the workspace; returns null when it is empty,
     * points at the root directory, or goes out of bounds.
     */
    fun resolve(context: Context, relPath: String): File? {
        // Example: " \\a\\b.txt" becomes "a/b.txt". Stripping leading slashes keeps an
        // absolute-looking path relative to the root.
        val clean = relPath.trim().replace('\\', '/').trimStart('/')
        if (clean.isEmpty()) return null
        val root = root(context).canonicalFile.path
        val target = File(root(context), clean).canonicalFile.path
        // Appending the separator stops a sibling such as "workspace2" from passing the prefix
        // check.
        if (target == root || !target.startsWith(root + File.separator)) return null
        return File(target)
    }

    /**
     * Reads a workspace file's text (capped at [MAX_PREVIEW_CHARS], with invalid UTF-8 replaced);
     * returns null on failure.
     */
    fun read(context: Context, relPath: String): String? {
        val file = resolve(context, relPath)?.takeIf { it.isFile } ?: return null
        return try {
            file.bufferedReader().use { BoundedText.read(it, MAX_PREVIEW_CHARS) }
        } catch (e: Exception) {
            null
        }
    }

    /** Deletes a single entry inside the workspace. */
    fun delete(context: Context, relPath: String): Boolean {
        val file = resolve(context, relPath) ?: return false
        return try {
            deleteEntry(file)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Clears all files in the workspace; deletion is attempted for every entry, and true is
     * returned only if all succeed.
     */
    fun clear(context: Context): Boolean {
        val root = root(context)
        if (!root.exists()) return true
        return try {
            // A null from listFiles gives false. map runs every deletion before all checks the
            // results, so one failure does not skip the remaining entries.
            root.listFiles()?.map { deleteEntry(it) }?.all { it } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * lstat examines the link itself rather than its target, and throws ErrnoException when the
     * path does not exist.
     */
    internal fun isSymbolicLink(file: File): Boolean =
        OsConstants.S_ISLNK(Os.lstat(file.path).st_mode)

    /** Deletes a file or directory tree; a symbolic link itself is deleted, not followed. */
    private fun deleteEntry(file: File): Boolean = SafeFileTree.delete(file, ::isSymbolicLink)

    private fun relPath(root: File, file: File): String? {
        val rootPath = root.canonicalFile.path
        val target = file.canonicalFile.path
        return if (target.startsWith(rootPath + File.separator)) {
            target.removePrefix(rootPath + File.separator)
        } else {
            null
        }
    }
}
