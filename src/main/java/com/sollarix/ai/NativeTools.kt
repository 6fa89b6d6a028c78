/*
 * Describes a fixed set of on-device tools and turns them into function-calling schemas for
 * OpenAI-style and Anthropic-style requests, leaving out any tool that ToolPolicy does not allow.
 * A streamed tool call is built up from its fragments by Accumulator, then checked and turned into
 * an AiTools.Call by decode. After the tools run, exchange pairs each call with its result to make
 * one assistant message followed by one tool message per call. restoreExchange rebuilds those same
 * messages from a saved Message so a conversation can be replayed to the model.
 */
package com.sollarix.ai

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

object NativeTools {
    /**
     * The keys define which tools exist and the order in which they are advertised, since mapOf
     * keeps insertion order. decode rejects any name missing here.
     */
    private val descriptions =
        mapOf(
            "read" to "Read a text file at path.",
            "cat" to "Read a text file at path.",
            "write" to "Create or overwrite path with content.",
            "append" to "Append content to path.",
            "edit" to "Replace exact find text with replace text in path; all=true replaces every match.",
            "replace" to "Replace regex pattern with replace text in path; optional ignorecase and first.",
            "list" to "List a directory; path defaults to workspace.",
            "search" to "Search file contents for query, optionally under path.",
            "find" to "Find filenames matching glob pattern, optionally under path.",
            "stat" to "Inspect file metadata at path.",
            "tail" to "Read last lines of path; default 50.",
            "delete" to "Delete file or folder at path.",
            "mkdir" to "Create directory at path.",
            "move" to "Move from to to.",
            "copy" to "Copy from to to.",
            "download" to "Download url to optional path, maximum 25 MiB.",
            "fetch" to "Fetch url as text.",
            "upload" to "Copy device path into workspace at optional to.",
            "open" to "Open path in the user's viewer.",
            "storage" to "Inspect allowed storage and free space.",
            "memory" to "Read saved memory, or set complete memory using content; mode=append appends.",
            "compact" to "Deduplicate and shorten memory to max characters.",
            "websearch" to "Search the web for query.",
            "time" to "Read current date and time.",
            "shell" to
                "Run an Android shell command as the app; required command, optional relative cwd and timeout in seconds (1-60). Returns merged output and exit code. The working directory does not restrict filesystem access.",
            "exec" to "Alias for shell: execute command with optional cwd and timeout (1-60 seconds).",
        )

    /**
     * Every tool in descriptions needs an entry here, because schema, decode and required all use
     * getValue, which throws on a missing key. The order matters: required falls back to the first
     * parameter.
     */
    private val parameters =
        mapOf(
            "read" to listOf("path"),
            "cat" to listOf("path"),
            "write" to listOf("path", "content"),
            "append" to listOf("path", "content"),
            "edit" to listOf("path", "find", "replace", "all"),
            "replace" to listOf("path", "pattern", "replace", "ignorecase", "first"),
            "list" to listOf("path"),
            "search" to listOf("query", "path"),
            "find" to listOf("pattern", "path"),
            "stat" to listOf("path"),
            "tail" to listOf("path", "lines"),
            "delete" to listOf("path"),
            "mkdir" to listOf("path"),
            "move" to listOf("from", "to"),
            "copy" to listOf("from", "to"),
            "download" to listOf("url", "path"),
            "fetch" to listOf("url"),
            "upload" to listOf("path", "to"),
            "open" to listOf("path"),
            "storage" to emptyList(),
            "memory" to listOf("content", "mode"),
            "compact" to listOf("max"),
            "websearch" to listOf("query"),
            "time" to emptyList(),
            "shell" to listOf("command", "cwd", "timeout"),
            "exec" to listOf("command", "cwd", "timeout"),
        )

    /**
     * Tools in this set never have required arguments, even where they list parameters, such as
     * memory with content and mode.
     */
    private val optional = setOf("list", "storage", "memory", "compact", "time")

    /**
     * Special cases list several required keys. Any other tool requires only its first parameter,
     * so "tail" requires "path" but not "lines".
     */
    private fun required(name: String) =
        when (name) {
            "write", "append" -> listOf("path", "content")
            "edit" -> listOf("path", "find", "replace")
            "replace" -> listOf("path", "pattern", "replace")
            "move", "copy" -> listOf("from", "to")
            in optional -> emptyList()
            else -> parameters.getValue(name).take(1)
        }

    private fun schema(name: String): Map<String, Any> {
        // The type is chosen by the key name alone, so "max", "lines" and "timeout" are integers
        // in every tool that uses them.
        val props =
            parameters.getValue(name).associateWith { key ->
                val type =
                    when (key) {
                        "lines", "max", "timeout" -> "integer"
                        "all", "first", "ignorecase" -> "boolean"
                        else -> "string"
                    }
                mapOf("type" to type)
            }
        // additionalProperties=false asks the model to send only the listed keys, and decode
        // enforces the same rule on what arrives.
        return mapOf(
            "type" to "object",
            "properties" to props,
            "required" to required(name),
            "additionalProperties" to false,
        )
    }

    /**
     * Only tools for which ToolPolicy.isAllowed returns true are included. Each tool is wrapped as
     * a "function" object whose "parameters" is the shared schema.
     */
    fun openAiDefinitions(disabled: Set<String> = emptySet()): List<Map<String, Any>> =
        descriptions.filterKeys { ToolPolicy.isAllowed(it, true, disabled) }.map { (name, description) ->
            mapOf(
                "type" to "function",
                "function" to
                    mapOf(
                        "name" to name,
                        "description" to description,
                        "parameters" to schema(name),
                    ),
            )
        }

    /**
     * Covers the same filtered tool set as openAiDefinitions, in the flatter shape that places the
     * schema under "input_schema".
     */
    fun anthropicDefinitions(disabled: Set<String> = emptySet()): List<Map<String, Any>> =
        descriptions.filterKeys { ToolPolicy.isAllowed(it, true, disabled) }.map { (name, description) ->
            mapOf("name" to name, "description" to description, "input_schema" to schema(name))
        }

    fun decode(call: StreamToolCall): AiTools.Call {
        // A missing function or name throws IllegalArgumentException, the same failure type as the
        // checks below.
        val name = requireNotNull(call.function?.name)
        require(name in descriptions) { "Unknown tool: $name" }
        // Absent or blank arguments are treated as an empty object. Valid JSON that is not an
        // object makes asJsonObject throw.
        val json = JsonParser.parseString(call.function?.arguments?.takeIf { it.isNotBlank() } ?: "{}").asJsonObject
        // Nested objects and arrays are rejected, and so is JSON null, because it is not a
        // primitive.
        require(json.entrySet().all { it.value.isJsonPrimitive }) { "Tool arguments must be scalar values" }
        // Keys are checked against the tool's declared parameters, so a misspelled key fails here
        // rather than being silently dropped.
        require(json.keySet().all { it in parameters.getValue(name) }) { "Unknown or missing tool arguments" }
        require(required(name).all(json::has)) { "Unknown or missing tool arguments" }
        // asString turns numbers and booleans into text, so {"timeout": 30} becomes "timeout" to
        // "30".
        return AiTools.Call(name, json.entrySet().associate { it.key to it.value.asString }, "", "")
    }

    fun exchange(
        text: String,
        reasoning: String?,
        calls: List<StreamToolCall>,
        runs: List<AiTools.Run>,
        responseItems: JsonArray? = null,
    ): List<ApiMessage> {
        // Calls and runs are paired by position, so both lists must be in the same order.
        require(calls.size == runs.size)
        // Blank text becomes null content, and null reasoning becomes "".
        val assistant =
            ApiMessage(
                "assistant",
                text.ifBlank { null },
                calls,
                reasoningContent = reasoning ?: "",
                responseItems = responseItems,
            )
        val results =
            calls.zip(runs).map { (call, result) ->
                ApiMessage(
                    "tool",
                    Gson().toJson(mapOf("ok" to result.ok, "result" to result.result)),
                    toolCallId = call.id,
                )
            }
        return listOf(assistant) + results
    }

    /**
     * Returns true for null or blank input, which counts as {}. A truncated string such as
     * {"path":"a makes the parser throw, so the result is false.
     */
    fun completeArguments(raw: String?): Boolean =
        try {
            JsonParser.parseString(raw.orEmpty().ifBlank { "{}" }).isJsonObject
        } catch (e: JsonParseException) {
            false
        }

    fun restoreExchange(message: Message): List<ApiMessage> {
        // Only tool records that have a call id, arguments and a result can be replayed. Records
        // missing any of these are ignored.
        val tools = message.tools.orEmpty().filter { it.callId != null && it.arguments != null && it.result != null }
        if (message.role != "assistant" || tools.isEmpty()) return emptyList()
        // Records are grouped by exchangeId; all records with a null id form one group. groupBy
        // keeps the order in which each group first appears.
        val exchanges = tools.groupBy { it.exchangeId }.flatMap { (_, tools) ->
            val incomplete = tools.firstOrNull { !completeArguments(it.arguments) }
            // If any call in a group has unparseable arguments, the whole group is replaced by a
            // plain assistant note, so no malformed call is sent back.
            if (incomplete != null) {
                val completed = tools.filter { it.ok }.joinToString(", ") { it.name }
                val text =
                    if (completed.isEmpty()) {
                        "A tool request was incomplete."
                    } else {
                        "Completed tools: $completed. Another tool request was incomplete."
                    }
                listOf(ApiMessage("assistant", text))
            } else {
                val calls =
                    tools.map { call ->
                        StreamToolCall(
                            id = call.callId,
                            type = "function",
                            function = StreamToolFunction(call.name, call.arguments?.ifBlank { "{}" }),
                            extraContent = call.extraContent,
                        )
                    }
                // The group's assistant text, reasoning and response items come from its first
                // record only.
                val first = tools.first()
                // Without stored assistant content, runs lacking an exchange id fall back to the message text.
                val text =
                    first.assistantContent
                        ?: if (first.exchangeId == null && !message.isError) {
                            message.content
                        } else {
                            ""
                        }
                exchange(
                    text,
                    first.assistantReasoning ?: message.reasoning,
                    calls,
                    tools.map { AiTools.Run(it.name, it.ok, it.label, it.result!!) },
                    first.responseItems,
                )
            }
        }
        // Text written after the last tool round is recovered by removing the stored per-exchange
        // texts from the front of the message. For example, stored "A" and "B" with content
        // "A\n\nB\n\nDone" leave "Done". If the content does not start with that joined text,
        // removePrefix leaves it whole.
        if (tools.all { it.exchangeId != null } && !message.isError) {
            val storedFinals =
                tools
                    .groupBy { it.exchangeId }
                    .mapNotNull { (_, tools) -> tools.first().assistantContent?.trim()?.takeIf { it.isNotBlank() } }
                    .joinToString("\n\n")
            val remaining = message.content.removePrefix(storedFinals).trim()
            if (remaining.isNotBlank()) return exchanges + ApiMessage("assistant", remaining)
        }
        return exchanges
    }

    /**
     * Merges recursively: where both sides hold an object under the same key, those objects are
     * merged; otherwise the right value wins. Left {"a":{"x":1}} and right {"a":{"y":2},"b":3}
     * give {"a":{"x":1,"y":2},"b":3}. Both inputs are copied, not changed.
     */
    private fun mergeMetadata(left: JsonObject?, right: JsonObject): JsonObject {
        val result = left?.deepCopy() ?: JsonObject()
        right.entrySet().forEach { (key, value) ->
            val existing = result[key]
            result.add(key, if (existing != null && existing.isJsonObject && value.isJsonObject) {
                mergeMetadata(existing.asJsonObject, value.asJsonObject)
            } else {
                value.deepCopy()
            })
        }
        return result
    }

    /**
     * Collects streamed tool-call fragments. Call add for each delta, then call complete once the
     * stream ends.
     */
    class Accumulator {
        private data class Partial(
            var id: String = "",
            var name: String = "",
            val arguments: StringBuilder = StringBuilder(),
            var extraContent: JsonObject? = null,
        )

        /**
         * A sorted map makes complete return calls in index order, whatever order the fragments
         * arrived in.
         */
        private val partials = sortedMapOf<Int, Partial>()

        fun add(delta: StreamToolCall) {
            /**
             * A delta without an index goes to slot 0, so all index-less fragments join into one
             * call.
             */
            val index = delta.index ?: 0
            val partial = partials.getOrPut(index) { Partial() }
            /**
             * The id and name are appended, not replaced, because they can arrive split across
             * several deltas.
             */
            delta.id?.let { partial.id += it }
            delta.function?.name?.let { partial.name += it }
            delta.function?.arguments?.let { partial.arguments.append(it) }
            delta.extraContent?.let { partial.extraContent = mergeMetadata(partial.extraContent, it) }
            /**
             * The limits are checked after the fragment has been stored. A 33rd distinct index, or
             * argument text longer than MAX_ARGUMENTS characters, throws.
             */
            if (partials.size > MAX_CALLS || partial.arguments.length > MAX_ARGUMENTS) {
                throw IllegalArgumentException("Tool call exceeds size limit")
            }
        }

        fun complete() =
            partials.values.map {
                // A call is rejected only for a blank id or name. Arguments are not parsed here,
                // and blank arguments become "{}".
                if (it.id.isBlank() || it.name.isBlank()) throw IllegalArgumentException("Incomplete tool call")
                StreamToolCall(
                    id = it.id,
                    type = "function",
                    function = StreamToolFunction(it.name, it.arguments.toString().ifBlank { "{}" }),
                    extraContent = it.extraContent,
                )
            }
    }

    /**
     * Largest number of distinct call indexes one Accumulator accepts.
     */
    private const val MAX_CALLS = 32

    /**
     * Largest length of one call's argument text, in characters.
     */
    private const val MAX_ARGUMENTS = 1_000_000
}
