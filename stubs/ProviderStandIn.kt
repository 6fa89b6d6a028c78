/*
 * Stand-in for the AI providers' HTTP APIs (test class path only), listening on 127.0.0.1. It
 * knows a set of API keys, each with the models it may list, and answers by path suffix so any
 * base URL works (".../v1/", ".../openai/v1/", ".../api/v1/"):
 *  - GET .../models with "Authorization: Bearer KEY": the OpenAI-compatible list {"data":[{id,...}]};
 *  - GET .../models with "x-api-key: KEY" (+ anthropic-version): Anthropic's list with display_name;
 *  - an unknown key gets 401 in the matching error shape; no key at all gets the public list.
 * Other endpoints are added with route() and receive the caller's key; ProviderChatStandIn.kt adds
 * chat/completions and messages. With an SSLContext (StubTls) it serves HTTPS for a real host name.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class ProviderStandIn(port: Int = 0, ssl: SSLContext? = null) : AutoCloseable {
    /** Who is calling: the key sent and whether it came in Anthropic's header. */
    data class Caller(val key: String?, val anthropic: Boolean)

    // With an SSLContext (StubTls) it serves HTTPS for a real host name, e.g. api.anthropic.com on 443.
    private val server = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port).let { address ->
        if (ssl == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
    }
    private val keys = ConcurrentHashMap<String, List<String>>()
    private val routes = CopyOnWriteArrayList<Pair<String, (HttpExchange, Caller) -> Unit>>()
    val gson = Gson()

    /** "METHOD /path key" of every request, in order, for tests that check what was asked. */
    val requests = CopyOnWriteArrayList<String>()

    /** Models listed for a request without any key. */
    var publicModels: List<String> = listOf("stand-in/chat")

    val port: Int get() = server.address.port

    /** OpenAI-style base URL to give a custom provider, e.g. http://127.0.0.1:PORT/v1/. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1/"

    init {
        route("/models") { ex, caller -> models(ex, caller) }
        installChatRoutes() // chat/completions and messages: ProviderChatStandIn.kt
        // A streamed reply holds its thread; other requests keep being served.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            runCatching { dispatch(ex) }.onFailure { send(ex, 500, JsonObject().apply { addProperty("error", it.toString()) }) }
        }
        server.start()
    }

    /** Accepts [key] from now on; its model list is [models]. */
    fun addKey(key: String, models: List<String> = listOf("stand-in/chat")) = apply { keys[key] = models }

    fun removeKey(key: String) = apply { keys.remove(key) }

    fun knows(key: String?) = key != null && keys.containsKey(key)

    /** Handles requests whose path ends with [suffix]; later routes win over earlier ones. */
    fun route(suffix: String, handler: (HttpExchange, Caller) -> Unit) = apply { routes.add(0, suffix to handler) }

    private fun dispatch(ex: HttpExchange) {
        val headers = ex.requestHeaders
        val anthropicKey = headers.getFirst("x-api-key")
        val bearer = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val caller = Caller(anthropicKey ?: bearer, anthropicKey != null)
        val path = ex.requestURI.path.trimEnd('/')
        requests += "${ex.requestMethod} $path ${caller.key.orEmpty()}"
        val handler = routes.firstOrNull { path.endsWith(it.first) }?.second
            ?: return send(ex, 404, error(caller, "not_found_error", "No route for $path"))
        handler(ex, caller)
    }

    private fun models(ex: HttpExchange, caller: Caller) {
        if (ex.requestMethod != "GET") return send(ex, 405, error(caller, "invalid_request_error", "GET only"))
        if (caller.key != null && !knows(caller.key)) return unauthorized(ex, caller)
        val ids = caller.key?.let { keys[it] } ?: publicModels
        val data = JsonArray()
        ids.forEach { id ->
            data.add(JsonObject().apply {
                addProperty("id", id)
                if (caller.anthropic) {
                    addProperty("type", "model")
                    addProperty("display_name", displayName(id))
                    addProperty("created_at", "2025-01-01T00:00:00Z")
                } else {
                    addProperty("object", "model")
                    addProperty("created", 1_735_689_600)
                    addProperty("owned_by", "stand-in")
                }
            })
        }
        send(ex, 200, JsonObject().apply {
            add("data", data)
            if (caller.anthropic) {
                addProperty("has_more", false)
                addProperty("first_id", ids.firstOrNull())
                addProperty("last_id", ids.lastOrNull())
            } else {
                addProperty("object", "list")
            }
        })
    }

    /** "claude-sonnet-4-5" becomes "Claude Sonnet 4 5", derived from the id rather than stored. */
    private fun displayName(id: String) =
        id.substringAfterLast('/').split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    /** 401 in the error shape the caller's API style uses. */
    fun unauthorized(ex: HttpExchange, caller: Caller) =
        send(ex, 401, error(caller, "authentication_error", "Incorrect API key provided: ${mask(caller.key)}"))

    fun error(caller: Caller, type: String, message: String): JsonObject = JsonObject().apply {
        val detail = JsonObject().apply {
            addProperty("type", type)
            addProperty("message", message)
        }
        if (caller.anthropic) addProperty("type", "error")
        add("error", detail)
    }

    private fun mask(key: String?) = key.orEmpty().let { if (it.length > 6) it.take(3) + "..." + it.takeLast(2) else "***" }

    fun send(ex: HttpExchange, code: Int, body: JsonObject) = send(ex, code, "application/json", gson.toJson(body))

    fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
