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
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * 模型生成文件的读取/管理。生成物集中在 `files/workspace/`。
 * 只以相对路径引用，路径穿越被挡在工作区外。
 */
object ToolFiles {

    const val DIR = "workspace"
    const val MAX_PREVIEW_CHARS = 200_000

    /** 工作区根目录（模型生成文件的读写沙箱）。 */
    fun root(context: Context): File = File(context.filesDir, DIR)

    data class Entry(val relPath: String, val name: String, val size: Long, val modified: Long)

    /** 列出工作区文件（递归，最新优先）；以符号链接出现的目录及工作区外的目录不跟进。 */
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

    /** 解析相对路径到工作区内的文件；为空、指向根目录或越界返回 null。 */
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

    /** 读取工作区文件文本（上限 [MAX_PREVIEW_CHARS]，含非法 UTF-8 替换），失败返回 null。 */
    fun read(context: Context, relPath: String): String? {
        val file = resolve(context, relPath)?.takeIf { it.isFile } ?: return null
        return try {
            file.bufferedReader().use { BoundedText.read(it, MAX_PREVIEW_CHARS) }
        } catch (e: Exception) {
            null
        }
    }

    /** 删除工作区内的单个条目。 */
    fun delete(context: Context, relPath: String): Boolean {
        val file = resolve(context, relPath) ?: return false
        return try {
            deleteEntry(file)
        } catch (e: Exception) {
            false
        }
    }

    /** 清空工作区所有文件；每个条目都会尝试删除，全部成功才返回 true。 */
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

    /** 删除文件或目录树，符号链接本身被删除而不跟进。 */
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
