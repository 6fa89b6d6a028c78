/*
 * Fallback key that returns null for any conversation given.
 */
package com.sollarix.ai

object ConversationItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
