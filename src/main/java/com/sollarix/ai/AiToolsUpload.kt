/*
 * Copies a readable file into the workspace, creating parent folders first, and reports the
 * written size. Any failure becomes an AiTools.fail result.
 */
package com.sollarix.ai

import java.io.File

/**
 * Bring a readable file into the sandbox by copying it into the workspace.
 */
internal suspend fun uploadFile(from: File, target: File, scope: AiTools.Scope): AiTools.Run =
    try {
        target.parentFile?.mkdirs()
        from.inputStream().use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        // The length is read after both streams have closed, so it reflects the fully written
        // target.
        AiTools.Run(
            "upload", true, scope.rel(target),
            "Copied ${from.name} into the workspace as ${scope.rel(target)} (${target.length()} bytes)."
        )
    } catch (e: Exception) {
        AiTools.fail("upload", "Could not copy ${from.name}: ${e.message ?: e.javaClass.simpleName}")
    }
