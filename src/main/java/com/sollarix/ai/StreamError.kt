/*
 * Stream error payload; code is typed Any, so any JSON value deserializes into it.
 */
package com.sollarix.ai

data class StreamError(
    val message: String? = null,
    val type: String? = null,
    val code: Any? = null
)
