/*
 * Turns the app's chat history into a request for the OpenAI Responses endpoint, streams the
 * reply, and reduces it to a Turn. body moves system messages into instructions and replays tool
 * results and earlier assistant output as input items. It also groups tool definitions under one
 * "aichat" namespace. turn posts that body, reads the server-sent event stream line by line and
 * passes the growing text to onText. It stops at the first completed event, which completed turns
 * into final text, tool calls and the raw output items to keep as responseItems.
 */
package com.sollarix.ai

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ChatGptResponses {
    /**
     * text joins output and refusal text, calls holds the function calls with the "aichat." prefix
     * removed, and items is the raw output array for later replay.
     */
    data class Turn(val text: String, val calls: List<StreamToolCall>, val items: JsonArray)

    private val gson = Gson()

    fun body(
        model: String,
        messages: List<ApiMessage>,
        disabled: Set<String>,
        allowTools: Boolean,
        mcpEndpoints: List<String> = emptyList()
    ): JsonObject {
        val input = JsonArray()
        /**
         * System messages are skipped here because they become instructions below; all other
         * messages keep their order.
         */
        messages.filter { it.role != "system" }.forEach { message ->
            when {
                // A tool message with a null toolCallId makes requireNotNull throw, and non-string
                // content is sent through toString.
                message.role == "tool" -> input.add(gson.toJsonTree(mapOf(
                    "type" to "function_call_output",
                    "call_id" to requireNotNull(message.toolCallId),
                    "output" to message.content.toString()
                )))
                // Stored output items are sent again as they are; deepCopy keeps later changes to
                // this body from reaching the stored message.
                message.role == "assistant" && message.responseItems != null -> message.responseItems.forEach { input.add(it.deepCopy()) }
                else -> {
                    // Blank string content produces no message item, but the message's tool calls
                    // below are still added.
                    if (message.content is String && message.content.isNotBlank()) {
                        input.add(gson.toJsonTree(mapOf(
                            "role" to message.role,
                            "content" to message.content
                        )))
                    } else if (message.content is List<*>) {
                        // Parts other than text and image_url are dropped, and an image_url part
                        // without imageUrl makes requireNotNull throw.
                        val content = message.content.filterIsInstance<ContentPart>().mapNotNull {
                            when (it.type) {
                                "text" -> mapOf("type" to "input_text", "text" to (it.text ?: ""))
                                "image_url" -> mapOf("type" to "input_image", "image_url" to requireNotNull(it.imageUrl).url)
                                else -> null
                            }
                        }
                        // After any message item, each tool call follows as a function_call in the
                        // "aichat" namespace, and missing arguments become an empty string.
                        input.add(gson.toJsonTree(mapOf("role" to message.role, "content" to content)))
                    }
                    (message.toolCalls ?: emptyList()).forEach { call ->
                        input.add(gson.toJsonTree(mapOf(
                            "type" to "function_call",
                            "call_id" to call.id,
                            "name" to call.function?.name,
                            "namespace" to "aichat",
                            "arguments" to (call.function?.arguments ?: "")
                        )))
                    }
                }
            }
        }
        val body = JsonObject()
        body.addProperty("model", model)
        body.add("input", input)
        /**
         * With no system messages, instructions is an empty string.
         */
        body.addProperty("instructions", messages.filter { it.role == "system" }.joinToString("\n\n") { it.content.toString() })
        /**
         * Nothing is stored on the server, so encrypted reasoning is requested in the output and
         * sent back later through responseItems.
         */
        body.addProperty("store", false)
        body.addProperty("stream", true)
        body.add("include", gson.toJsonTree(listOf("reasoning.encrypted_content")))
        if (allowTools) {
            // Each definition must carry a "function" map, or the unchecked cast throws; that map
            // gets type and strict fields added.
            val tools = (NativeTools.openAiDefinitions(disabled) + McpClient.definitions(mcpEndpoints, disabled)).map {
                @Suppress("UNCHECKED_CAST")
                (it["function"] as Map<String, Any>) + mapOf("type" to "function", "strict" to false)
            }
            // When every tool is disabled, no tools field is sent and tool_choice stays unset.
            if (tools.isNotEmpty()) body.add("tools", gson.toJsonTree(listOf(mapOf(
                "type" to "namespace",
                "name" to "aichat",
                "description" to "Actions on the user's device",
                "tools" to tools
            ))))
        } else {
            body.addProperty("tool_choice", "none")
        }
        return body
    }

    suspend fun turn(
        auth: ChatGptAuth,
        clientId: String,
        model: String,
        messages: List<ApiMessage>,
        disabled: Set<String>,
        allowTools: Boolean,
        mcpEndpoints: List<String> = emptyList(),
        onText: suspend (String) -> Unit
    ): Turn {
        val token = auth.accessToken(clientId)
        val request = Request.Builder()
            .url("https://api.openai.com/v1/responses")
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .post(gson.toJson(body(model, messages, disabled, allowTools, mcpEndpoints)).toRequestBody("application/json".toMediaType()))
            .build()
        // The lambda's value, a Turn or a thrown error, is what turn returns.
        return ChatGptHttp.use(request, clientId, { auth.ensureActive(clientId) }) { response ->
            if (!response.isSuccessful) throw ChatGptHttp.failure(response)
            val source = response.body?.source() ?: error("ChatGPT sent no response")
            // event holds the data lines of the event being read, while text collects every delta
            // of the whole response.
            val event = StringBuilder()
            val text = StringBuilder()
            var result: Turn? = null

            // Handles one buffered server-sent event: streams text deltas, captures the final turn or raises errors.
            suspend fun handleEvent() {
                // An empty buffer means no event is pending, as after consecutive blank lines or
                // after the loop has already handled the last event.
                if (event.isEmpty()) return
                val data = event.toString().trim()
                event.clear()
                if (data == "[DONE]") return
                val json = JsonParser.parseString(data).asJsonObject
                // Events with no type, or with types not listed here, are ignored.
                when (json.has("type").takeIf { it }?.let { json["type"].asString }) {
                    "response.output_text.delta", "response.refusal.delta" -> {
                        text.append(json["delta"]?.asString.orEmpty())
                        // onText receives the whole text so far: deltas "Hel" then "lo" give
                        // onText("Hel") then onText("Hello"). A total over 2,000,000 characters
                        // fails.
                        require(text.length <= 2_000_000) { "ChatGPT response is too large; request smaller sections" }
                        onText(text.toString())
                    }
                    "response.completed" -> result = completed(json.getAsJsonObject("response"))
                    "response.failed", "response.incomplete", "error" -> {
                        // The nested response.error object is used when present, otherwise the
                        // event itself. The status is 0 because the HTTP call succeeded, and the
                        // message is cut to 800 characters.
                        val error = json.getAsJsonObject("response")?.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
                            ?: json
                        throw ChatGptApiException(
                            0,
                            error["code"]?.takeIf { !it.isJsonNull }?.asString,
                            error["message"]?.takeIf { !it.isJsonNull }?.asString?.take(800) ?: "ChatGPT response was interrupted or incomplete",
                            response.header("x-request-id")
                        )
                    }
                }
            }

            while (true) {
                // Checks for cancellation before every line, so a cancelled coroutine stops
                // reading a long stream.
                coroutineContext.ensureActive()
                if (source.exhausted()) break
                // A line over 8 MiB, or a final line without a newline, makes readUtf8LineStrict
                // throw.
                val line = source.readUtf8LineStrict(8_388_608L)
                // A blank line terminates the current event.
                if (line.isBlank()) {
                    handleEvent()
                    // Reading stops at the completed event, even if more bytes follow.
                    if (result != null) break
                } else if (line.startsWith("data:")) {
                    // Several data lines of one event are joined with newlines, and other fields
                    // such as "event:" are ignored.
                    event.append(line.removePrefix("data:").trimStart()).append('\n')
                    require(event.length <= 8_388_608) { "ChatGPT response event is too large" }
                }
            }
            // Handles an event left in the buffer when the stream ends without a trailing blank
            // line.
            handleEvent()
            // A stream that ends without a completed event is reported as incomplete_stream.
            result ?: throw ChatGptApiException(
                0,
                "incomplete_stream",
                "ChatGPT disconnected before completing the response",
                response.header("x-request-id")
            )
        }
    }

    fun completed(response: JsonObject): Turn {
        require(response["status"]?.asString == "completed") { "ChatGPT did not complete this response" }
        val items = response.getAsJsonArray("output") ?: JsonArray()
        val text = StringBuilder()
        val calls = mutableListOf<StreamToolCall>()
        items.forEach { element ->
            val item = element.asJsonObject
            when (item["type"]?.asString) {
                "message" -> item.getAsJsonArray("content")?.forEach { part ->
                    val p = part.asJsonObject
                    if (p["type"]?.asString == "output_text") text.append(p["text"]?.asString.orEmpty())
                    if (p["type"]?.asString == "refusal") text.append(p["refusal"]?.asString.orEmpty())
                }
                "function_call" -> {
                    // The namespace must be absent, null or "aichat"; any other value fails
                    // require.
                    require(item["namespace"]?.takeUnless { it.isJsonNull }?.asString in listOf(null, "aichat"))
                    // The count is checked before adding, so 32 calls pass and a 33rd fails;
                    // arguments over 1,000,000 characters also fail.
                    require(item["arguments"].asString.length <= 1_000_000 && calls.size < 32) { "Tool response is too large; split code into smaller sections" }
                    calls += StreamToolCall(id = item["call_id"].asString, type = "function", function = StreamToolFunction(
                        item["name"].asString.removePrefix("aichat."),
                        item["arguments"].asString
                    ))
                }
            }
        }
        // Same text limit as during streaming, applied again to the final output.
        require(text.length <= 2_000_000) { "ChatGPT response is too large; request smaller sections" }
        return Turn(text.toString(), calls, items)
    }
}
