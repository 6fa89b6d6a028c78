/*
 * Watches ChatGptAuth's revision: on each change it stops generation when a ChatGPT request's
 * account is no longer the active, usable ChatGptAuth client.
 */
package com.sollarix.ai

import kotlinx.coroutines.flow.FlowCollector

internal class AuthMonitor(
    private val model: ChatViewModel,
    private val auth: ChatGptAuth,
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        if (model.requestProvider != "ChatGPT") return

        if (auth.activeClientId != model.requestChatGptAccount || !auth.usable) {
            model.stopGeneration()
        }
    }
}
