/*
 * Fallback key that returns null for any item given.
 */
package com.sollarix.ai

object MessageItemsDefaultKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
