/*
 * An UnknownHostException that names the host and chains the underlying lookup failure.
 */
package com.sollarix.ai

import java.net.UnknownHostException

internal class ChatGptDnsFailure(
    val host: String,
    cause: UnknownHostException
) : UnknownHostException(host) {
    init {
        initCause(cause)
    }
}
