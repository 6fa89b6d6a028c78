/*
 * Exposes remote MCP servers to a chat model as two tools, mcp_list and mcp_call, and runs those
 * tool calls as JSON-RPC over HTTP. valid, localHost and normalizeEndpoint decide which endpoint
 * strings are accepted, and they allow plain http only for local or private hosts. definitions
 * turns the configured endpoints into tool schemas and names each server by a hashed id. execute
 * maps that id back to an endpoint and calls rpc in a fixed order: initialize, the initialized
 * notification, then tools/list or tools/call. These calls share one session id and the negotiated
 * protocol version, and the session is deleted at the end.
 */
package com.sollarix.ai

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object McpClient {

    private const val protocol = "2025-06-18"

    /**
     * These are the versions accepted from the server's initialize reply, while protocol is the
     * version the client asks for.
     */
    private val supported = setOf("2025-06-18", "2025-03-26", "2024-11-05")

    val names = setOf("mcp_list", "mcp_call")

    private val gson = Gson()

    /**
     * Redirects and automatic retries are off, so each POST goes only to the configured URL and is
     * sent at most once. The 45 second limit covers the whole call, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(LocalMcpTransport)
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Accepts https URLs, or http only when localHost approves the host. A string that does not
     * parse, or a URL with user info or a fragment, is rejected.
     */
    fun valid(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull()
        return parsed != null &&
            (parsed.isHttps || localHost(parsed.host)) &&
            parsed.username.isEmpty() &&
            parsed.password.isEmpty() &&
            parsed.fragment == null
    }

    /**
     * Brackets are stripped so that "[::1]" and "::1" are treated the same. The only name accepted
     * is "localhost"; any other name falls through to the IPv4 check and fails there.
     */
    fun localHost(host: String): Boolean {
        val bare = host.removeSurrounding("[", "]")
        if (bare == "localhost") return true
        // IPv6: loopback, link-local or unique local (fc00::/7)
        if (":" in bare) return runCatching {
            InetAddress.getByName(bare).let {
                it.isLoopbackAddress || it.isLinkLocalAddress || it.address.size == 16 && it.address[0].toInt().and(0xfe) == 0xfc
            }
        }.getOrDefault(false)
        val parts = bare.split('.')
        if (parts.size != 4 || parts.any { part -> part.toIntOrNull()?.let { it < 0 || it > 255 || it.toString() != part } ?: true }) return false
        val first = parts[0].toInt()
        val second = parts[1].toInt()
        // Loopback and private IPv4 ranges
        return first == 127 || first == 10 || first == 192 && second == 168 || first == 172 && second in 16..31 || first == 169 && second == 254
    }

    fun normalizeEndpoint(input: String): String? {
        val raw = input.trim()
        if ("://" in raw) return raw.takeIf(::valid)
        val authority = Regex("""^(localhost|\d{1,3}(?:\.\d{1,3}){3}|\[[0-9A-Fa-f:.]+\]):(\d{1,5})(/\S*)?$""").matchEntire(raw)
            ?: return null
        val (host, port, path) = authority.destructured
        if (host != "localhost" &&
            !host.startsWith("[") &&
            host.split('.').any { part -> part.toInt() > 255 || part != part.toInt().toString() }
        ) return null
        val numericPort = port.toIntOrNull() ?: return null
        if (numericPort < 1 || numericPort > 65535) return null
        val scheme = if (localHost(host)) "http" else "https"
        return "$scheme://$host:$port${path.ifEmpty { "/mcp" }}".takeIf(::valid)
    }

    /**
     * The id is the host plus the first 8 digest bytes written as 16 hex characters, so two
     * endpoints on the same host still get different ids. An endpoint that does not parse fails
     * requireNotNull.
     */
    private fun serverId(endpoint: String): String {
        val host = requireNotNull(endpoint.toHttpUrlOrNull()).host
        val digest = MessageDigest.getInstance("SHA-256").digest(endpoint.toByteArray())
        val suffix = digest.take(8).joinToString("") { "%02x".format(it) }
        return "$host-$suffix"
    }

    fun definitions(
        endpoints: List<String>,
        disabled: Set<String>,
        anthropic: Boolean = false,
    ): List<Map<String, Any>> {
        // With no endpoints, no tools are offered. Otherwise there is one schema for each name not
        // in disabled, and server is limited to the enum of ids.
        if (endpoints.isEmpty()) return emptyList()
        val server = mapOf("type" to "string", "enum" to endpoints.map(::serverId))
        return (names - disabled).map { name ->
            val list = name == "mcp_list"
            val properties = (if (list) mapOf("cursor" to mapOf("type" to "string")) else mapOf(
                "name" to mapOf("type" to "string"),
                "arguments" to mapOf("type" to "object"),
            )) + ("server" to server)
            val schema = mapOf(
                "type" to "object",
                "properties" to properties,
                "required" to if (list) listOf("server") else listOf("server", "name", "arguments"),
            )
            val description = if (list) {
                "Discover remote MCP tools and their input schemas. Use nextCursor for additional pages."
            } else {
                "Call a remote MCP tool on the same server used for mcp_list, with its listed name and arguments."
            }
            // anthropic selects the top-level input_schema shape instead of the nested
            // function/parameters shape.
            if (anthropic) mapOf("name" to name, "description" to description, "input_schema" to schema)
            else mapOf("type" to "function", "function" to mapOf("name" to name, "description" to description, "parameters" to schema))
        }
    }

    fun execute(endpoints: List<String>, call: StreamToolCall): AiTools.Run {
        val name = requireNotNull(call.function?.name)
        require(name in names)
        val arguments = JsonParser.parseString(call.function?.arguments?.ifBlank { "{}" } ?: "{}").asJsonObject
        // server is removed so that the rest of the object can be sent as params. singleOrNull
        // also fails when two configured endpoints share an id, such as the same endpoint listed
        // twice.
        val serverId = arguments.remove("server")?.asString
        val endpoint = endpoints.singleOrNull { serverId(it) == serverId }
            ?: error("Select a configured MCP server from the tool schema")
        // This holder is shared with rpc. The initialize call fills it from the Mcp-Session-Id
        // header, and later calls and the final DELETE read it.
        val session = Ref.ObjectRef<String?>()
        var negotiated = protocol
        try {
            val init = rpc(endpoint, session, negotiated, "initialize", 1, mapOf(
                "protocolVersion" to protocol,
                "capabilities" to emptyMap<String, Any>(),
                "clientInfo" to mapOf("name" to "AIChat", "version" to BuildConfig.VERSION_NAME),
            ))
            // Later requests and the finally block send the version the server chose. If
            // initialize fails, the requested version is still used.
            negotiated = init["protocolVersion"].asString
            fun capabilities() = init.getAsJsonObject("capabilities")
            if (negotiated !in supported || capabilities()?.has("tools") != true) throw IllegalArgumentException("Server does not support compatible MCP tools")
            // A notification has no id, so rpc returns without reading a body.
            rpc(endpoint, session, negotiated, "notifications/initialized", null, null)
            // The tool arguments become params directly: name and arguments for tools/call, or an
            // optional cursor for tools/list.
            val payload = rpc(endpoint, session, negotiated, if (name == "mcp_list") "tools/list" else "tools/call", 2, arguments)
            // The run counts as failed only when the result's isError is true. The tool name is
            // empty for mcp_list.
            return AiTools.Run(name, payload.get("isError")?.asBoolean != true, arguments.get("name")?.asString ?: "", payload.toString())
        } finally {
            // End the server-side session, ignoring any failure
            session.element?.let {
                runCatching {
                    client.newCall(request(endpoint, it).header("MCP-Protocol-Version", negotiated).delete().build()).execute().close()
                }
            }
        }
    }

    private fun request(endpoint: String, session: String?): Request.Builder = Request.Builder().url(endpoint).apply {
        header("Accept", "application/json, text/event-stream")
        session?.let { header("Mcp-Session-Id", it) }
    }

    /**
     * Every message except initialize carries the protocol header. A non-2xx status, an error
     * reply, or more than 1 MiB of response throws.
     */
    private fun rpc(endpoint: String, session: Ref.ObjectRef<String?>, protocol: String, method: String, id: Int?, params: Any?): JsonObject {
        val body = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("method", method)
            id?.let { addProperty("id", it) }
            params?.let { add("params", gson.toJsonTree(it)) }
        }
        val call = request(endpoint, session.element).let {
            if (method != "initialize") it.header("MCP-Protocol-Version", protocol)
            else it
        }.post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(call).execute().use { response ->
            if (!response.isSuccessful) throw IllegalArgumentException("MCP HTTP " + response.code)
            // The header is stored even when it is missing. A server without sessions therefore
            // leaves it null, and no session header or DELETE is sent.
            if (method == "initialize") session.element = response.header("Mcp-Session-Id")
            if (id == null) return JsonObject()
            val responseBody = requireNotNull(response.body)
            val source = responseBody.source()
            // Server-sent events: collect data lines until the event answering this request
            if (responseBody.contentType()?.subtype == "event-stream") {
                var read = 0L
                var data = StringBuilder()
                while (true) {
                    val line = source.readUtf8LineStrict(1_048_576)
                    // The +1 counts the stripped newline. The total covers the whole stream, not
                    // just one event.
                    read += line.toByteArray().size + 1
                    if (read > 1_048_576) throw IllegalArgumentException("MCP response exceeds 1 MiB")
                    if (line.startsWith("data:")) data.append(line.removePrefix("data:").removePrefix(" ")).append('\n')
                    // A blank line ends an event. Events with a different id, or that carry a
                    // method (server requests and notifications), are dropped and reading
                    // continues.
                    if (line.isEmpty() && data.isNotEmpty()) {
                        val event = JsonParser.parseString(data.toString()).asJsonObject
                        // Ids are compared as strings, so both 2 and "2" match.
                        if (event.get("id")?.asString == id.toString() && !event.has("method")) return result(event)
                        data = StringBuilder()
                    }
                }
            }
            // request(1_048_577) is true only when more than 1 MiB is buffered, so a body of
            // exactly 1 MiB still passes.
            if (source.request(1_048_577)) throw IllegalArgumentException("MCP response exceeds 1 MiB")
            val payload = JsonParser.parseString(source.readUtf8()).asJsonObject
            if (payload.get("id")?.asString != id.toString()) throw IllegalArgumentException("Unexpected MCP response ID")
            return result(payload)
        }
    }

    private fun result(reply: JsonObject): JsonObject {
        // An error reply throws with its message. A reply without result fails requireNotNull.
        if (reply.has("error")) throw IllegalArgumentException(reply.getAsJsonObject("error").get("message")?.asString ?: "MCP request failed")
        return requireNotNull(reply.getAsJsonObject("result"))
    }
}
