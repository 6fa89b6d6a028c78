/*
 * Resolves hosts through a delegate, treating an empty answer as failure and retrying once after a
 * pause. After the second failure, hosts in ChatGptSecureDns.hosts may use the fallback resolver.
 * Otherwise it throws ChatGptDnsFailure wrapping the last UnknownHostException.
 */
package com.sollarix.ai

import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

internal class ChatGptDns(
    private val delegate: Dns = Dns.SYSTEM,
    private val fallback: ((String) -> List<InetAddress>)? = null,
    private val pause: () -> Unit = { Thread.sleep(300) }
) : Dns {
    @Throws(ChatGptDnsFailure::class)
    override fun lookup(hostname: String): List<InetAddress> {
        repeat(2) { attempt ->
            try {
                return delegate.lookup(hostname).takeIf { it.isNotEmpty() }
                    ?: throw UnknownHostException(hostname)
            } catch (original: UnknownHostException) {
                if (attempt == 1) {
                    if (hostname in ChatGptSecureDns.hosts && fallback != null) {
                        try {
                            return fallback.invoke(hostname).takeIf { it.isNotEmpty() }
                                ?: throw UnknownHostException(hostname)
                        } catch (failure: Exception) {
                            // Fallback errors ride along as suppressed exceptions, so the failure
                            // keeps both causes.
                            original.addSuppressed(failure)
                        }
                    }
                    throw ChatGptDnsFailure(hostname, original)
                }
                try {
                    pause()
                } catch (cancelled: InterruptedException) {
                    // Restores the interrupt flag so callers higher up still see the thread was
                    // interrupted.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("DNS lookup cancelled").apply {
                        initCause(cancelled)
                    }
                }
            }
        }
        // Every iteration returns or throws, so this only satisfies the return type.
        error("Unreachable")
    }
}
