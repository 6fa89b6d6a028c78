/*
 * Keeps a server socket open until the calling coroutine is cancelled.
 */
package com.sollarix.ai

import java.net.ServerSocket
import kotlinx.coroutines.awaitCancellation

/**
 * Suspends until the coroutine is cancelled, then closes [server].
 */
internal suspend fun closeServerWhenCancelled(server: ServerSocket) {
    try {
        awaitCancellation()
    } finally {
        // Runs when awaitCancellation throws on cancellation.
        server.close()
    }
}
