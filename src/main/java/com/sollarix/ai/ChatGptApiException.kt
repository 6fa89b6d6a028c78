/*
 * An exception that carries a numeric status, an optional error code and an optional request id
 * alongside its message.
 */
package com.sollarix.ai

class ChatGptApiException(
    val status: Int,
    val errorCode: String?,
    message: String,
    val requestId: String? = null,
) : Exception(message)
