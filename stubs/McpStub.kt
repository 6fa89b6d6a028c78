/*
 * Stand-in for a remote MCP server (test class path only): Streamable HTTP with JSON-RPC 2.0 on
 * 127.0.0.1, answering initialize (with an Mcp-Session-Id), notifications/initialized, tools/list
 * (paged by cursor) and tools/call, and DELETE to end the session. Its tools compute their results
 * from the call's arguments; tools/call is answered as server-sent events, the rest as JSON.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Runs a plain-HTTP MCP endpoint on a free loopback port. Initialize creates a session id that
 * every later POST must send, tools/list pages the three fixed tools two at a time, tools/call
 * computes a text result from its arguments, and DELETE drops the session. methods records each
 * method name in arrival order under the instance lock.
 */
class McpStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val sessions = mutableSetOf<String>()

    /** Endpoint URL to configure in the app, e.g. http://127.0.0.1:PORT/mcp. */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/mcp"

    /** Methods received, in order (for tests that check the session was ended). */
    val methods = mutableListOf<String>()

    // name, description, argument names: the input schema is built from these.
    private val tools = listOf(
        Triple("add", "Add two numbers a and b.", listOf("a", "b")),
        Triple("reverse", "Reverse the text.", listOf("text")),
        Triple("word_count", "Count the words in text.", listOf("text")),
    )

    init {
        server.createContext("/mcp") { ex -> runCatching { handle(ex) }.onFailure { ex.send(500, "text/plain", it.toString()) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val session = ex.requestHeaders.getFirst("Mcp-Session-Id")
        if (ex.requestMethod == "DELETE") {
            synchronized(this) { methods += "DELETE"; sessions.remove(session) }
            return ex.send(if (session != null) 200 else 400, "text/plain", "")
        }
        if (ex.requestMethod != "POST") return ex.send(405, "text/plain", "")
        val request = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        require(request["jsonrpc"]?.asString == "2.0") { "not JSON-RPC 2.0" }
        val method = request["method"].asString
        synchronized(this) { methods += method }
        val params = request.getAsJsonObject("params") ?: JsonObject()
        if (method != "initialize" && synchronized(this) { session !in sessions }) return ex.send(404, "text/plain", "unknown session")
        if (!request.has("id")) return ex.send(202, "text/plain", "") // a notification
        val result = JsonObject()
        when (method) {
            "initialize" -> {
                val id = UUID.randomUUID().toString()
                synchronized(this) { sessions += id }
                ex.responseHeaders.add("Mcp-Session-Id", id)
                result.addProperty("protocolVersion", params["protocolVersion"]?.asString ?: "2025-06-18")
                result.add("capabilities", JsonObject().apply { add("tools", JsonObject()) })
                result.add("serverInfo", JsonObject().apply { addProperty("name", "stub-mcp"); addProperty("version", "1") })
            }
            "tools/list" -> {
                // Two tools per page; the cursor is the index of the next tool.
                val start = params["cursor"]?.asString?.toIntOrNull() ?: 0
                result.add("tools", JsonArray().apply { tools.drop(start).take(2).forEach { add(describe(it)) } })
                if (start + 2 < tools.size) result.addProperty("nextCursor", (start + 2).toString())
            }
            "tools/call" -> {
                val args = params.getAsJsonObject("arguments") ?: JsonObject()
                val text = when (params["name"]?.asString) {
                    "add" -> (args["a"].asDouble + args["b"].asDouble).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
                    "reverse" -> args["text"].asString.reversed()
                    "word_count" -> args["text"].asString.split(Regex("\\s+")).count { it.isNotBlank() }.toString()
                    else -> null
                }
                result.add("content", JsonArray().apply {
                    add(JsonObject().apply { addProperty("type", "text"); addProperty("text", text ?: "Unknown tool: ${params["name"]}") })
                })
                result.addProperty("isError", text == null)
            }
            else -> return ex.send(200, "application/json", error(request, "Method not found: $method"))
        }
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", request["id"]); add("result", result) }.toString()
        if (method == "tools/call") {
            // A progress notification first (carries a method, so the client must skip it), then the answer.
            val note = """{"jsonrpc":"2.0","method":"notifications/progress","params":{"progress":1}}"""
            ex.send(200, "text/event-stream", "event: message\ndata: $note\n\nevent: message\ndata: $reply\n\n")
        } else {
            ex.send(200, "application/json", reply)
        }
    }

    private fun describe(tool: Triple<String, String, List<String>>) = JsonObject().apply {
        addProperty("name", tool.first)
        addProperty("description", tool.second)
        add("inputSchema", JsonObject().apply {
            addProperty("type", "object")
            add("properties", JsonObject().apply {
                tool.third.forEach { name ->
                    add(name, JsonObject().apply { addProperty("type", if (tool.first == "add") "number" else "string") })
                }
            })
            add("required", JsonArray().apply { tool.third.forEach(::add) })
        })
    }

    private fun error(request: JsonObject, message: String) = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", request["id"])
        add("error", JsonObject().apply { addProperty("code", -32601); addProperty("message", message) })
    }.toString()

    private fun HttpExchange.send(code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }

    override fun close() = server.stop(0)
}
