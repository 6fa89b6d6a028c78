/*
 * Thrown when the provider gives neither text nor tool calls (after the one retry), carrying the
 * provider's finish reason so the error bubble can say why.
 */
package com.sollarix.ai

class EmptyReplyException(val finishReason: String? = null) :
    Exception("The provider sent an empty reply" + (finishReason?.let { " ($it)" } ?: ""))
