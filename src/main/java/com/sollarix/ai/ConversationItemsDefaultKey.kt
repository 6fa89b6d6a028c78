/*
 * Fallback key that returns null for any conversation given.
 */
package com.sollarix.ai

object ConversationItemsDefaultKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
