/*
 * Runs operation and turns any thrown exception into a false result.
 */
package com.sollarix.ai

internal class SafeFileOperation(private val operation: () -> Boolean) {
    suspend operator fun invoke(): Boolean = runCatching { operation() }.getOrDefault(false)
}
