/*
 * Default content type that returns null for any item given.
 */
package com.sollarix.ai

object MessageItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
