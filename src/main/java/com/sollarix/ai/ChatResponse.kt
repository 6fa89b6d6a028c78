/*
 * Holds a chat reply: choices defaults to an empty list, error to null.
 */
package com.sollarix.ai

data class ChatResponse(val choices: List<Choice> = emptyList(),val error: StreamError? = null)
