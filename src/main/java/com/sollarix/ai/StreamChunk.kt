/*
 * One parsed stream chunk holding choices or an error, each null by default.
 */
package com.sollarix.ai

data class StreamChunk(val choices: List<StreamChoice>? = null, val error: StreamError? = null)
