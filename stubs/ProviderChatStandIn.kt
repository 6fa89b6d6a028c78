/*
 * Stand-in for the providers' chat endpoints (test class path only): the chat part of
 * ProviderStandIn, which installs these routes at start. No language model is rebuilt; each reply
 * is computed from the request it answers:
 *  - POST .../chat/completions (OpenAI-compatible): JSON, or SSE "data:" chunks up to [DONE] when
 *    "stream" is true;
 *  - POST .../messages (Anthropic): JSON, or the Anthropic SSE events when "stream" is true.
 * The reply echoes the last user text ("You said: ..."), counts attached images, answers a title
 * prompt with the text's first words, calls an offered tool when the text says "call <tool>"
 * (arguments from a {...} in the text), and reports tool results when the last message holds them.
 * Markers in the user text ask for the recovery paths: [think] adds reasoning, [slow] streams
 * forty chunks 100 ms apart, [429] / [413] / [empty] fail once per text (rate limit, too large,
 * empty reply), [500] always fails with a server error.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Request bodies the chat routes received, oldest first (for tests that check what was sent). */
val ProviderStandIn.chatBodies: MutableList<JsonObject>
    get() = synchronized(bodies) { bodies.getOrPut(this) { CopyOnWriteArrayList() } }

private val bodies = IdentityHashMap<ProviderStandIn, MutableList<JsonObject>>()
// "marker|text" pairs that already failed once, per stand-in (a new stand-in fails afresh).
private val failedOnce = Collections.synchronizedSet(mutableSetOf<String>())

/** One computed reply: text, optional reasoning, tool calls as (id, name, arguments JSON). */
private data class Reply(
    val text: String,
    val reasoning: String? = null,
    val calls: List<Triple<String, String, String>> = emptyList(),
    val slow: Boolean = false,
)

fun ProviderStandIn.installChatRoutes() = apply {
    route("/chat/completions") { ex, caller -> chat(ex, caller, anthropic = false) }
    route("/messages") { ex, caller -> chat(ex, caller, anthropic = true) }
}

private fun ProviderStandIn.chat(ex: HttpExchange, caller: ProviderStandIn.Caller, anthropic: Boolean) {
    if (ex.requestMethod != "POST") return send(ex, 405, error(caller, "invalid_request_error", "POST only"))
    if (!knows(caller.key)) return unauthorized(ex, caller)
    val body = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
    chatBodies += body
    val messages = body.getAsJsonArray("messages") ?: JsonArray()
    val system = if (anthropic) body["system"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    else messages.map { it.asJsonObject }.filter { it["role"]?.asString == "system" }.joinToString("\n") { text(it["content"]) }
    val lastUser = messages.map { it.asJsonObject }.lastOrNull { it["role"]?.asString == "user" && text(it["content"]).isNotBlank() }
    val userText = lastUser?.let { text(it["content"]) }.orEmpty()
    val images = lastUser?.get("content")?.takeIf { it.isJsonArray }?.asJsonArray
        ?.count { it.isJsonObject && it.asJsonObject["type"]?.asString in setOf("image_url", "image") } ?: 0
    val tools = body.getAsJsonArray("tools")?.mapNotNull { t ->
        val o = t.asJsonObject
        (o.getAsJsonObject("function") ?: o)["name"]?.asString
    }.orEmpty()

    fun failOnce(marker: String) = marker in userText && failedOnce.add("$marker|$userText|${System.identityHashCode(this)}")
    when {
        "[500]" in userText -> return send(ex, 500, error(caller, "api_error", "Stand-in server error for: $userText"))
        failOnce("[429]") -> {
            ex.responseHeaders.set("Retry-After", "1")
            return send(ex, 429, error(caller, "rate_limit_error", "Rate limit reached, retry shortly"))
        }
        failOnce("[413]") -> return send(ex, 413, error(caller, "request_too_large", "Request of ${body.toString().length} characters is too large"))
    }
    val reply = reply(messages, anthropic, system, userText, images, tools, System.identityHashCode(this))
    val model = body["model"]?.asString.orEmpty()
    val stream = body["stream"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    try {
        when {
            anthropic && stream -> anthropicStream(ex, model, reply)
            anthropic -> send(ex, 200, anthropicMessage(model, reply))
            stream -> openAiStream(ex, model, reply)
            else -> send(ex, 200, openAiCompletion(model, reply))
        }
    } catch (e: IOException) {
        // The app closed the stream (a stopped reply); nothing more to send.
    }
}

/** Works out the reply from the conversation (see the header for the rules). */
private fun reply(messages: JsonArray, anthropic: Boolean, system: String, userText: String, images: Int, tools: List<String>, standIn: Int): Reply {
    val last = messages.lastOrNull()?.asJsonObject
    val results = toolResults(last, anthropic)
    if (results.isNotEmpty()) return Reply("Tool results: " + results.joinToString("; "))
    if ("Generate a short title" in system) {
        return Reply(userText.split(Regex("\\W+")).filter { it.isNotBlank() }.take(3)
            .joinToString(" ") { it.replaceFirstChar(Char::uppercase) })
    }
    val wanted = Regex("call (\\w+)").find(userText)?.groupValues?.get(1)
    if (wanted != null && wanted in tools) {
        val args = Regex("\\{.*}").find(userText)?.value ?: "{}"
        return Reply("Calling $wanted.", calls = listOf(Triple("call_${wanted}_${messages.size()}", wanted, args)))
    }
    if ("[empty]" in userText && failedOnce.add("[empty]|$userText|$standIn")) return Reply("")
    val seen = if (images > 0) " I see $images image(s)." else ""
    return Reply(
        text = if ("[slow]" in userText) (1..40).joinToString(" ") { "w$it" } + " END"
        else "You said: $userText.$seen",
        reasoning = if ("[think]" in userText) "Thinking about \"$userText\"" else null,
        slow = "[slow]" in userText,
    )
}

/** Text of a message content in either API's shape: a string, or text parts/blocks. */
private fun text(content: JsonElement?): String = when {
    content == null || content.isJsonNull -> ""
    content.isJsonPrimitive -> content.asString
    content.isJsonArray -> content.asJsonArray.filter { it.isJsonObject && it.asJsonObject["type"]?.asString == "text" }
        .joinToString(" ") { it.asJsonObject["text"]?.asString.orEmpty() }
    else -> ""
}

/** The tool results the last message carries (OpenAI "tool" messages end the list; Anthropic tool_result blocks). */
private fun toolResults(last: JsonObject?, anthropic: Boolean): List<String> {
    if (last == null) return emptyList()
    if (!anthropic) return if (last["role"]?.asString == "tool") listOf(text(last["content"])) else emptyList()
    val content = last["content"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
    return content.map { it.asJsonObject }.filter { it["type"]?.asString == "tool_result" }.map { text(it["content"]) }
}

private fun words(text: String): List<String> = Regex("\\S+\\s*").findAll(text).map { it.value }.toList()

private fun openAiCompletion(model: String, reply: Reply) = JsonObject().apply {
    addProperty("id", "chatcmpl-standin")
    addProperty("object", "chat.completion")
    addProperty("model", model)
    add("choices", JsonArray().apply {
        add(JsonObject().apply {
            addProperty("index", 0)
            add("message", JsonObject().apply {
                addProperty("role", "assistant")
                addProperty("content", reply.text)
                reply.reasoning?.let { addProperty("reasoning_content", it) }
                if (reply.calls.isNotEmpty()) add("tool_calls", JsonArray().apply {
                    reply.calls.forEach { (id, name, args) -> add(openAiCall(null, id, name, args)) }
                })
            })
            addProperty("finish_reason", if (reply.calls.isEmpty()) "stop" else "tool_calls")
        })
    })
}

private fun openAiCall(index: Int?, id: String?, name: String?, args: String) = JsonObject().apply {
    index?.let { addProperty("index", it) }
    id?.let { addProperty("id", it); addProperty("type", "function") }
    add("function", JsonObject().apply {
        name?.let { addProperty("name", it) }
        addProperty("arguments", args)
    })
}

private fun ProviderStandIn.openAiStream(ex: HttpExchange, model: String, reply: Reply) {
    ex.responseHeaders.set("Content-Type", "text/event-stream")
    ex.sendResponseHeaders(200, 0)
    ex.responseBody.use { out ->
        fun chunk(delta: JsonObject, finish: String? = null) {
            val json = JsonObject().apply {
                addProperty("id", "chatcmpl-standin")
                addProperty("object", "chat.completion.chunk")
                addProperty("model", model)
                add("choices", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("index", 0)
                        add("delta", delta)
                        if (finish != null) addProperty("finish_reason", finish)
                    })
                })
            }
            out.write("data: ${gson.toJson(json)}\n\n".toByteArray())
            out.flush()
            if (reply.slow) Thread.sleep(100)
        }
        chunk(JsonObject().apply { addProperty("role", "assistant") })
        reply.reasoning?.let { r -> chunk(JsonObject().apply { addProperty("reasoning_content", r) }) }
        words(reply.text).forEach { w -> chunk(JsonObject().apply { addProperty("content", w) }) }
        reply.calls.forEachIndexed { i, (id, name, args) ->
            // The call arrives in pieces: id and name first, then the arguments split in two.
            val half = args.length / 2
            chunk(JsonObject().apply { add("tool_calls", JsonArray().apply { add(openAiCall(i, id, name, "")) }) })
            chunk(JsonObject().apply { add("tool_calls", JsonArray().apply { add(openAiCall(i, null, null, args.take(half))) }) })
            chunk(JsonObject().apply { add("tool_calls", JsonArray().apply { add(openAiCall(i, null, null, args.drop(half))) }) })
        }
        chunk(JsonObject(), if (reply.calls.isEmpty()) "stop" else "tool_calls")
        out.write("data: [DONE]\n\n".toByteArray())
    }
}

private fun anthropicMessage(model: String, reply: Reply) = JsonObject().apply {
    addProperty("id", "msg_standin")
    addProperty("type", "message")
    addProperty("role", "assistant")
    addProperty("model", model)
    add("content", JsonArray().apply {
        reply.reasoning?.let { r -> add(JsonObject().apply { addProperty("type", "thinking"); addProperty("thinking", r) }) }
        if (reply.text.isNotEmpty()) add(JsonObject().apply { addProperty("type", "text"); addProperty("text", reply.text) })
        reply.calls.forEach { (id, name, args) ->
            add(JsonObject().apply {
                addProperty("type", "tool_use")
                addProperty("id", id)
                addProperty("name", name)
                add("input", JsonParser.parseString(args))
            })
        }
    })
    addProperty("stop_reason", if (reply.calls.isEmpty()) "end_turn" else "tool_use")
}

private fun ProviderStandIn.anthropicStream(ex: HttpExchange, model: String, reply: Reply) {
    ex.responseHeaders.set("Content-Type", "text/event-stream")
    ex.sendResponseHeaders(200, 0)
    ex.responseBody.use { out ->
        fun event(type: String, build: JsonObject.() -> Unit) {
            val json = JsonObject().apply { addProperty("type", type); build() }
            out.write("event: $type\ndata: ${gson.toJson(json)}\n\n".toByteArray())
            out.flush()
            if (reply.slow) Thread.sleep(100)
        }
        fun block(index: Int, start: JsonObject, deltas: List<JsonObject>) {
            event("content_block_start") { addProperty("index", index); add("content_block", start) }
            deltas.forEach { d -> event("content_block_delta") { addProperty("index", index); add("delta", d) } }
            event("content_block_stop") { addProperty("index", index) }
        }
        event("message_start") {
            add("message", anthropicMessage(model, Reply("")).apply { add("content", JsonArray()); add("stop_reason", null) })
        }
        var index = 0
        reply.reasoning?.let { r ->
            block(index++, JsonObject().apply { addProperty("type", "thinking"); addProperty("thinking", "") },
                words(r).map { w -> JsonObject().apply { addProperty("type", "thinking_delta"); addProperty("thinking", w) } })
        }
        if (reply.text.isNotEmpty()) {
            block(index++, JsonObject().apply { addProperty("type", "text"); addProperty("text", "") },
                words(reply.text).map { w -> JsonObject().apply { addProperty("type", "text_delta"); addProperty("text", w) } })
        }
        reply.calls.forEach { (id, name, args) ->
            val half = args.length / 2
            block(index++, JsonObject().apply {
                addProperty("type", "tool_use"); addProperty("id", id); addProperty("name", name); add("input", JsonObject())
            }, listOf(args.take(half), args.drop(half)).map { p ->
                JsonObject().apply { addProperty("type", "input_json_delta"); addProperty("partial_json", p) }
            })
        }
        event("message_delta") {
            add("delta", JsonObject().apply { addProperty("stop_reason", if (reply.calls.isEmpty()) "end_turn" else "tool_use") })
        }
        event("message_stop") {}
    }
}
