/*
 * Conversation ids double as file names in ConversationStore, so only short ids made of letters,
 * digits, '-' and '_' are accepted; anything else (path separators, "..") is refused.
 */
package com.sollarix.ai

import java.util.UUID

object ConversationIds {
    private val valid = Regex("[A-Za-z0-9_-]{1,64}")

    fun isValid(id: String?): Boolean = id != null && valid.matches(id)

    /** Throws IllegalArgumentException for an id that is not a safe file name. */
    fun requireValid(id: String?) {
        require(isValid(id)) { "Invalid conversation id" }
    }

    fun newId(): String = UUID.randomUUID().toString()
}
