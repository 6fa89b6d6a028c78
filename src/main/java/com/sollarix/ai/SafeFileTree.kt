/*
 * Recursively deletes a file tree, removing symbolic links themselves without descending into
 * them, and returns false if any listing or deletion fails.
 */
package com.sollarix.ai

import java.io.File

object SafeFileTree {
    fun delete(file: File, isSymbolicLink: (File) -> Boolean): Boolean {
        if (isSymbolicLink(file)) return file.delete()
        if (!file.isDirectory) return file.delete()
        val children = file.listFiles() ?: return false
        return children.map { delete(it, isSymbolicLink) }.all { it } && file.delete()
    }
}
