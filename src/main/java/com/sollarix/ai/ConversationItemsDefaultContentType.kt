/*
 * Default content type that returns null for any conversation given.
 */
package com.sollarix.ai

object ConversationItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
