/*
 * Holds one shared OkHttp client and runs requests through it so that coroutine cancellation
 * reaches the blocking network call. The bootstrap lookup handed to ChatGptDns throws unless
 * secureDnsFallback has been set, and only then goes to ChatGptSecureDns. use creates a Call,
 * optionally records it under an account so cancelAccount can abort it, starts a watcher that
 * cancels the call when the scope is cancelled, then passes the response to block and closes it.
 * failure turns an error response into ChatGptApiException.
 */
package com.sollarix.ai

import com.google.gson.JsonParser
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object ChatGptHttp {
    @Volatile
    var secureDnsFallback = false

    // callTimeout is a generous safety net for long requests.
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(ChatGptDns(
            fallback = { host: String ->
                if (!secureDnsFallback) throw UnknownHostException(host) // ordinary path: system DNS only
                ChatGptSecureDns.lookup(host) // secure DNS only once the fallback is enabled
            },
        ))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        // Redirects are never followed: a 3xx is returned to the caller as a normal response.
        .followRedirects(false)
        .build()

    // Call → account id of in-flight requests that were tagged with an account
    private val accountCalls = ConcurrentHashMap<Call, String>()

    // Cancels every in-flight call registered for this account; call.cancel() also interrupts a blocking network read.
    fun cancelAccount(id: String) {
        // Iterating a ConcurrentHashMap never throws ConcurrentModificationException while use
        // adds or removes calls, but a call registered during the loop may be missed.
        for ((call, acct) in accountCalls) {
            if (acct == id) call.cancel()
        }
    }

    // Structured cancellation: cancelling the caller's scope also cancels the blocking call.execute() read via call.cancel().
    // The watcher waits in awaitCancellation and is cancelled once the request finishes.
    // When account is non-null the call is registered in accountCalls for cancelAccount.
    suspend fun <T> use(request: Request, account: String? = null, guard: () -> Unit = {}, block: suspend (Response) -> T): T =
        withContext(Dispatchers.IO) {
            coroutineScope {
                val call = client.newCall(request)
                if (account != null) accountCalls[call] = account
                // UNDISPATCHED runs the watcher until it suspends in awaitCancellation before
                // execute starts, so a cancellation that arrives early is never missed.
                val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } catch (t: Throwable) {
                        // This also runs when finally cancels the watcher after the request has
                        // completed, by which point the response is already closed.
                        call.cancel()
                        throw t
                    }
                }
                try {
                    guard()
                    ensureActive() // no blocking read on an already-cancelled scope
                    call.execute().use { response -> block(response) }
                } catch (e: CancellationException) {
                    // Rethrown unchanged so the generic handler below never rewraps a
                    // cancellation.
                    throw e
                } catch (e: Exception) {
                    // For example, call.cancel() makes execute fail with an IOException; if the
                    // scope is cancelled, ensureActive throws CancellationException in its place.
                    ensureActive() // a failure caused by cancellation surfaces as cancellation
                    throw e
                } finally {
                    // Removal happens even when block throws, so accountCalls never keeps finished
                    // calls.
                    accountCalls.remove(call)
                    watcher.cancel()
                }
            }
        }

    // Builds a ChatGptApiException from an error response, using the message of its JSON body when present.
    fun failure(response: Response): ChatGptApiException {
        // An empty body, invalid JSON or a non-object top level all yield null here, so the
        // message falls back to the generic text with the status code.
        val body = runCatching { JsonParser.parseString(response.body?.string() ?: "").asJsonObject }.getOrNull()
        val err = body?.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
        val msg = err?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            ?: body?.get("detail")?.takeIf { it.isJsonPrimitive }?.asString
            ?: body?.get("error_description")?.takeIf { it.isJsonPrimitive }?.asString
            ?: "ChatGPT request failed (HTTP ${response.code})"
        // The code comes from error.code, or from error itself when it is a plain string. For
        // example, {"error":"invalid_grant","error_description":"x"} gives code invalid_grant and
        // message x. The message is capped at 800 characters.
        return ChatGptApiException(response.code, err?.get("code")?.takeIf { it.isJsonPrimitive }?.asString ?: body?.get("error")?.takeIf { it.isJsonPrimitive }?.asString, msg.take(800), response.header("x-request-id"))
    }
}
