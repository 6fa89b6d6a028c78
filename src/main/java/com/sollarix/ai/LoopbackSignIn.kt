/*
 * Runs one loopback sign-in for a ChatGPT connection: it builds the authorize URL, opens the
 * browser, and waits on a local server socket for a GET to /auth/callback that carries the
 * expected state. It answers the browser with a page that sends it back to the app, then exchanges
 * the code for tokens and records the account. The store is shared with other callers, so every
 * read-modify-save of auth.store runs under auth.mutex. Each run ends by cancelling its background
 * job and closing the socket, so an instance is used once.
 */
package com.sollarix.ai

import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.net.ServerSocket
import java.net.SocketTimeoutException

internal class LoopbackSignIn(
    private val client: String?,
    private val auth: ChatGptAuth,
    private val redirect: String,
    private val state: String,
    private val nonce: String,
    private val verifier: String,
    private val previous: ChatGptAuth.Registration?,
    private val returnTo: ChatGptBrowserReturn.Target,
    private val server: ServerSocket,
    private val consent: Boolean
) {
    /**
     * Returns the client id of the saved registration. It throws on timeout, cancellation, a
     * failed callback, or an identity mismatch.
     */
    suspend fun run(scope: CoroutineScope): String {
        // UNDISPATCHED runs closer in the calling thread up to its first suspension before the
        // browser is opened; the finally block cancels it.
        val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            closeServerWhenCancelled(server)
        }
        try {
            val url = ChatGptOAuth.authorize(
                client,
                auth.store.hostId,
                redirect,
                state,
                nonce,
                verifier,
                previous?.tokens?.id,
                previous?.email
            ).newBuilder().apply {
                // When consent is set, prompt=consent is added to the built authorize URL.
                if (consent) {
                    addQueryParameter("prompt", "consent")
                }
            }.build()
            // The ticket is marked ready only after a matching callback, and it is embedded in the
            // return deep link.
            val ticket = auth.browserReturn.begin(returnTo)
            withContext(Dispatchers.Main) {
                auth.openAuthorizeUrl(url)
            }

            // 300_000_000_000 ns is five minutes, measured on the monotonic nanoTime clock.
            val deadline = System.nanoTime() + 300_000_000_000L
            var callback: ChatGptOAuth.Callback? = null
            // A SocketTimeoutException from accept only re-checks the deadline and cancellation.
            while (callback == null && System.nanoTime() < deadline) {
                // Cancelling the scope throws here and goes straight to the finally block.
                scope.ensureActive()
                val socket = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    continue
                }
                socket.use { connection ->
                    connection.soTimeout = 2000
                    val line = StringBuilder()
                    val input = connection.getInputStream()
                    val complete = runCatching {
                        // Bytes are read up to the first LF, and each byte becomes one char. A
                        // line that reaches 16384 chars counts as incomplete.
                        while (line.length < 16 * 1024) {
                            val value = input.read()
                            if (value < 0 || value == '\n'.code) break
                            line.append(value.toChar())
                        }
                    }.isSuccess && line.length < 16 * 1024
                    // A failed or oversized request line is dropped without a reply
                    if (!complete) return@use
                    // trim drops the trailing CR, so "GET /auth/callback?code=c&state=s HTTP/1.1"
                    // gives three parts.
                    val parts = line.toString().trim().split(' ')
                    val callbackUrl = runCatching {
                        // The path is appended to the loopback base with the real port; a
                        // malformed target throws inside runCatching and becomes null.
                        if (parts.size == 3 && parts[0] == "GET" &&
                            parts[1].startsWith("/")
                        ) {
                            "http://127.0.0.1:${server.localPort}${parts[1]}"
                                .toHttpUrl()
                        } else {
                            null
                        }
                    }.getOrNull()
                    // Exactly one state value is required, so a repeated state parameter is
                    // rejected.
                    val matches = callbackUrl != null &&
                        callbackUrl.encodedPath == "/auth/callback" &&
                        callbackUrl.queryParameterValues("state").size == 1 &&
                        ChatGptOAuth.same(
                            callbackUrl.queryParameter("state").orEmpty(),
                            state
                        )
                    // A parse failure is kept as a failed Result, so the reply is still written
                    // before the error is rethrown.
                    val received = if (matches) {
                        runCatching {
                            ChatGptOAuth.callback(callbackUrl!!, state, client)
                        }
                    } else {
                        null
                    }
                    // The text depends only on matches, so a matching request whose parse fails
                    // still gets the done page.
                    val message = auth.context.getString(
                        if (matches) {
                            R.string.chatgpt_browser_done
                        } else {
                            R.string.chatgpt_browser_invalid
                        }
                    )
                    // The page links to the intent URL and also redirects there by script;
                    // gson.toJson turns the link into a quoted JavaScript string.
                    val body = if (matches) {
                        auth.browserReturn.ready(ticket)
                        val deepLink = "intent://auth-return" +
                            "?ticket=$ticket#Intent;scheme=aichat;" +
                            "package=${auth.context.packageName};end"
                        val html = TextUtils.htmlEncode(message)
                        val title = TextUtils.htmlEncode(
                            auth.context.getString(R.string.chatgpt_return_app)
                        )
                        "<!doctype html><html><head><meta charset=\"utf-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width," +
                            "initial-scale=1\"><title>$title</title></head><body>" +
                            "<p>$html</p><p><a href=\"$deepLink\">$title</a></p>" +
                            "<script>location.replace(${auth.gson.toJson(deepLink)});" +
                            "</script></body></html>"
                    } else {
                        TextUtils.htmlEncode(message)
                    }
                    val bytes = body.toByteArray()
                    // Write errors are ignored, so a browser that disconnects does not abort the
                    // sign-in.
                    runCatching {
                        val output = connection.getOutputStream()
                        // Content-Length counts the UTF-8 bytes, not the string's chars.
                        val head = "HTTP/1.1 ${if (matches) "200 OK" else "400 Bad Request"}\r\n" +
                            "Content-Type: text/html; charset=utf-8\r\n" +
                            "Cache-Control: no-store\r\n" +
                            "Referrer-Policy: no-referrer\r\n" +
                            "X-Content-Type-Options: nosniff\r\n" +
                            "Content-Security-Policy: default-src 'none'; " +
                            "script-src 'unsafe-inline'; frame-ancestors 'none'\r\n" +
                            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
                        output.write(head.toByteArray())
                        output.write(bytes)
                        output.flush()
                    }
                    if (matches) {
                        // getOrThrow rethrows a parse error, which leaves both loops and run.
                        callback = received!!.getOrThrow()
                    }
                }
            }
            // A null callback here means the deadline passed without a matching request.
            val done = callback
                ?: throw IllegalStateException(auth.context.getString(R.string.chatgpt_timeout))
            // For a new connection, the client id is stored before the token exchange.
            if (previous == null) {
                auth.mutex.withLock {
                    auth.save(auth.store.copy(pendingClient = done.clientId))
                }
            }
            // code_verifier must pair with the verifier sent to authorize, and redirect_uri must
            // repeat the same redirect.
            val form = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", done.clientId)
                .add("code", done.code)
                .add("code_verifier", verifier)
                .add("redirect_uri", redirect)
                .add("resource", ChatGptOAuth.RESOURCE)
                .build()
            val body = auth.tokenRequest(form)
            // The id token is checked with the same client id and nonce that were used to
            // authorize.
            val claims = auth.verify(body["id_token"].asString, done.clientId, nonce)
            val subject = claims["sub"].asString
            // On reauthorization, the token must belong to the same subject, so another account
            // cannot replace the selected one.
            require(previous == null || previous.subject == subject) {
                "ChatGPT account identity does not match the selected connection"
            }
            val account = ChatGptAuth.Registration(
                done.clientId,
                subject,
                claims["email"]?.asString.orEmpty(),
                auth.tokens(body)
            )
            // The store is read inside the lock, so a concurrent save is not overwritten.
            auth.mutex.withLock {
                val current = auth.store
                val duplicate = current.accounts.firstOrNull {
                    it.clientId == account.clientId
                }
                // The same client id with a different subject fails; with the same subject, the
                // entry is replaced in its place.
                require(duplicate == null || duplicate.subject == account.subject)
                val accounts = if (duplicate == null) {
                    current.accounts + account
                } else {
                    current.accounts.map {
                        if (it.clientId == account.clientId) account else it
                    }
                }
                // The registration is complete, so the next new account registers its own client.
                auth.save(current.copy(accounts = accounts, pendingClient = null))
            }
            return done.clientId
        } finally {
            // The job is cancelled and the socket closed on every exit, including exceptions.
            job.cancel()
            server.close()
        }
    }
}
