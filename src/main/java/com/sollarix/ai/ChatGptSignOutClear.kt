/*
 * Signs a client out locally by dropping the stored tokens of every registration with that client
 * id, while keeping the entries themselves.
 */
package com.sollarix.ai

import kotlinx.coroutines.sync.withLock

/**
 * Under the auth mutex, clears the tokens of the registrations for
 * [clientId] and saves the rebuilt store. Returns whether this succeeded.
 */
internal suspend fun ChatGptAuth.clearRegistrationsFor(clientId: String): Boolean {
    // Any exception from locking or saving becomes false instead of propagating.
    return runCatching {
        mutex.withLock {
            val current = store
            val cleared = current.accounts.map {
                if (it.clientId == clientId) it.copy(tokens = null) else it
            }
            save(current.copy(accounts = cleared))
        }
    }.isSuccess
}
