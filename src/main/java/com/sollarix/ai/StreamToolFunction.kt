/*
 * Function name and arguments text of a streamed tool call, both optional.
 */
package com.sollarix.ai

data class StreamToolFunction(
    val name: String? = null,
    val arguments: String? = null
)
