/*
 * Limits for tool-call loops and rate-limit retries, with delays in milliseconds.
 * The chat view model that ChatScreen shows and MainActivity creates through ChatViewModelFactory.
 */
package com.sollarix.ai

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.HttpException

private const val MAX_TOOL_STEPS = 8
private const val MAX_RATE_LIMIT_RETRIES = 4
private const val RATE_LIMIT_BASE_DELAY_MS = 2_000L
// Upper bound on a single rate-limit wait.
private const val RATE_LIMIT_MAX_DELAY_MS = 60_000L

/*
 * The chat engine behind ChatScreen: the current conversation's messages, the saved conversation
 * list, and one reply at a time requested through ToolReplyLoop → CompletionAttempt →
 * CompletionTurn (ChatGPT, Anthropic or an OpenAI-compatible provider), with tools run by
 * finalizeTurn and the recovery steps for 429, 413 and empty replies. The request state below is
 * written per turn and read by those pieces, so it is not private.
 */
class ChatViewModel(
    application: Application,
    val settingsManager: SettingsManager
) : AndroidViewModel(application) {

    val context: Context get() = getApplication<Application>()
    val gson = Gson()
    val conversationStore = ConversationStore(application)
    val toolScope: AiTools.Scope by lazy { AiTools.Scope(context, settingsManager) }

    // --- State the screen observes ---
    val messages = mutableStateListOf<Message>()
    val conversations = mutableStateListOf<Conversation>()
    var currentConversation by mutableStateOf<Conversation?>(null)
    var isLoading by mutableStateOf(false)
        private set
    // The setter gets its own JVM name so that setLoadingStatus below can exist beside it.
    @set:JvmName("assignLoadingStatus")
    var loadingStatus by mutableStateOf(LoadingStatus.IDLE)
    var activeToolName by mutableStateOf<String?>(null)
        private set
    // Seconds left before a rate-limited request is tried again; 0 when not waiting.
    var rateLimitRetryIn by mutableStateOf(0)
        private set
    val availableModels = mutableStateListOf<ModelInfo>()
    var modelsProvider: String? = null

    // --- Per-request state, set before dispatch and read by the pipeline pieces ---
    var allowToolCalls = false
    var forceNonStream = false
    var retryNeedsMoreTokens = false
    var payloadStage = 0
    var lastErrorBody: String? = null
    var requestProvider: String? = null
    var requestModel: String? = null
    var requestChatGptAccount: String? = null

    // Request-local history of the running reply: the stored chat plus this reply's tool rounds.
    private val history = mutableListOf<ApiMessage>()
    private var replyState: ReplyBubbleState? = null
    private var replyIndex = -1
    private var replyJob: Job? = null

    private val anthropicApis = mutableMapOf<String, AnthropicApi>()

    /** The OpenAI-compatible service of the selected provider (model lists take absolute URLs). */
    val api get() = Providers.api(settingsManager.selectedProvider, settingsManager.customProviders)

    /** Anthropic Messages API at the base URL of the provider in use. */
    val anthropicApi: AnthropicApi
        get() {
            val base = Providers.baseUrl(requestProvider ?: settingsManager.selectedProvider, settingsManager.customProviders)
                .let { if (it.endsWith("/")) it else "$it/" }
            return synchronized(anthropicApis) {
                anthropicApis.getOrPut(base) { Providers.retrofit(base).create(AnthropicApi::class.java) }
            }
        }

    init {
        conversations.addAll(conversationStore.listConversations())
    }

    fun setLoadingStatus(status: LoadingStatus) {
        loadingStatus = status
    }

    // --- Sending and replies ---

    /** Adds the user's text (and image) to the current conversation and requests the reply. */
    fun send(text: String, imageUri: Uri? = null) {
        if (isLoading || (text.isBlank() && imageUri == null)) return
        isLoading = true
        replyJob = viewModelScope.launch {
            val imagePath = try {
                imageUri?.let { withContext(Dispatchers.IO) { storeImage(it) } }
            } catch (e: Exception) {
                Log.w("AIChat", "Image attach failed", e)
                messages.add(Message(role = "assistant", content = context.getString(R.string.err_image_attach), isError = true))
                isLoading = false
                return@launch
            }
            messages.add(Message(role = "user", content = text.trim(), localImageUrl = imagePath))
            if (currentConversation == null) {
                val title = text.trim().lineSequence().firstOrNull().orEmpty().take(40)
                    .ifBlank { context.getString(R.string.chat_default_title) }
                currentConversation = Conversation(ConversationIds.newId(), title)
            }
            saveCurrent()
            reply()
        }
    }

    /** Cancels the running reply; what has arrived so far stays in the bubble. */
    fun stopGeneration() {
        replyJob?.cancel()
    }

    /** Drops the reply after the last user message and asks for it again. */
    fun retryLastMessage() {
        if (isLoading) return
        val lastUser = messages.indexOfLast { it.role == "user" }
        if (lastUser < 0) return
        while (messages.lastIndex > lastUser) messages.removeAt(messages.lastIndex)
        isLoading = true
        replyJob = viewModelScope.launch { reply() }
    }

    private suspend fun reply() {
        val provider = settingsManager.selectedProvider
        requestProvider = provider
        requestModel = settingsManager.selectedModel
        retryNeedsMoreTokens = false
        lastErrorBody = null
        val chatGpt = provider == "ChatGPT"
        val auth = if (chatGpt) ChatGptAuth.get(context) else null
        requestChatGptAccount = auth?.activeClientId
        val apiKey = if (chatGpt) "" else settingsManager.getApiKey(provider).orEmpty()
        val firstExchange = messages.count { it.role == "user" } == 1

        history.clear()
        history += chatHistory()
        val state = ReplyBubbleState()
        replyState = state
        messages.add(state.snapshot)
        replyIndex = messages.lastIndex
        // A ChatGPT reply stops when its account is switched away or loses access.
        val monitor = auth?.let { a -> viewModelScope.launch { a.revision.collect(AuthMonitor(this@ChatViewModel, a)) } }
        val grounding = Ref.ObjectRef<String?>()
        try {
            if (settingsManager.webSearchEnabled) {
                setLoadingStatus(LoadingStatus.SEARCHING)
                grounding.element = searchGrounding(messages.lastOrNull { it.role == "user" }?.content.orEmpty())
            }
            ToolReplyLoop.run(
                MAX_TOOL_STEPS,
                request = { allow, retry ->
                    withRateLimitRetry { CompletionAttempt(this, grounding, apiKey).run(allow, retry) }
                },
                apply = { TurnFinalizer(this)(it) }
            )
            showReply(state.finish(state.snapshot))
        } catch (e: Exception) {
            monitor?.cancel()
            // A stopped reply may also end in the error its closed stream raised.
            val stopped = e as? CancellationException
                ?: if (currentCoroutineContext().isActive) null else CancellationException("Stopped")
            // A reply detached by a conversation switch (abandonReply) was already wrapped up.
            if (replyState !== state) throw stopped ?: return
            if (stopped != null) {
                val displayed = messages.getOrNull(replyIndex)
                if (displayed != null) {
                    if (displayed.content.isBlank() && displayed.tools.isNullOrEmpty()) messages.removeAt(replyIndex)
                    else showReply(state.finish(displayed))
                }
                finishReply(provider, apiKey, false)
                throw stopped
            }
            Log.w("AIChat", "Reply failed: provider=$provider model=$requestModel", e)
            val displayed = messages.getOrNull(replyIndex) ?: state.snapshot
            val error = errorText(e)
            showReply(state.finish(displayed).copy(
                content = listOf(displayed.content, error).filter { it.isNotBlank() }.joinToString("\n\n"),
                isError = true
            ))
        }
        monitor?.cancel()
        finishReply(provider, apiKey, firstExchange && !chatGpt)
    }

    /** Ends the loading state, saves the conversation and, after the first exchange, titles it. */
    private suspend fun finishReply(provider: String, apiKey: String, title: Boolean) {
        replyState = null
        // Saved before isLoading drops, so a finished reply is always on disk.
        withContext(NonCancellable) { saveCurrent() }
        isLoading = false
        setLoadingStatus(LoadingStatus.IDLE)
        activeToolName = null
        rateLimitRetryIn = 0
        val conv = currentConversation ?: return
        val model = requestModel ?: return
        val first = messages.firstOrNull { it.role == "user" }?.content ?: return
        // Titles are asked through the API key, so ChatGPT sign-ins keep the first-message title.
        if (title && messages.lastOrNull()?.isError == false) {
            viewModelScope.launch { generateChatTitle(model, first, provider, apiKey, conv) }
        }
    }

    private fun showReply(message: Message) {
        if (replyIndex in messages.indices) messages[replyIndex] = message
    }

    /** Shows the reply so far in its bubble (on top of what earlier tool rounds committed). */
    suspend fun previewReply(text: String, reasoning: String?): Int = withContext(Dispatchers.Main.immediate) {
        val state = replyState ?: return@withContext replyIndex
        showReply(state.preview(text, reasoning))
        replyIndex
    }

    /**
     * The text a reader should see: <think> blocks are reasoning, not reply. While [streaming],
     * an unclosed <think> hides everything after it until its end tag arrives.
     */
    fun visibleText(text: String, streaming: Boolean): String {
        var visible = text.replace(THINK_BLOCK, "")
        val open = visible.indexOf("<think>")
        if (open >= 0) visible = if (streaming) visible.substring(0, open) else visible.replace("<think>", "")
        return visible.trim()
    }

    // --- Rate limits ---

    private suspend fun <T> withRateLimitRetry(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val limited = (e is HttpException && e.code() == 429) || (e is ChatGptApiException && e.status == 429)
                if (!limited || attempt >= MAX_RATE_LIMIT_RETRIES) throw e
                (e as? HttpException)?.response()?.errorBody()?.close()
                // 2 s, 4 s, 8 s ... capped at a minute, counted down second by second.
                var left = (RATE_LIMIT_BASE_DELAY_MS shl attempt).coerceAtMost(RATE_LIMIT_MAX_DELAY_MS)
                attempt += 1
                setLoadingStatus(LoadingStatus.RATE_LIMITED)
                try {
                    while (left > 0) {
                        rateLimitRetryIn = ((left + 999) / 1000).toInt()
                        val step = minOf(1_000L, left)
                        delay(step)
                        left -= step
                    }
                } finally {
                    rateLimitRetryIn = 0
                }
            }
        }
    }

    // --- Request building ---

    /** The stored chat as provider messages: tool rounds are replayed, error bubbles left out. */
    private fun chatHistory(): List<ApiMessage> = messages.flatMap { msg ->
        when (msg.role) {
            "user" -> listOf(ApiMessage("user", userContent(msg)))
            "assistant" -> NativeTools.restoreExchange(msg).ifEmpty {
                val text = visibleText(msg.content, false)
                if (msg.isError || text.isBlank()) emptyList() else listOf(ApiMessage("assistant", text))
            }
            else -> emptyList()
        }
    }

    private fun userContent(msg: Message): Any {
        val image = msg.localImageUrl?.let { path ->
            runCatching {
                val bytes = File(path).readBytes()
                "data:${imageType(bytes)};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            }.getOrNull()
        } ?: return msg.content
        return listOfNotNull(
            msg.content.takeIf { it.isNotBlank() }?.let { ContentPart("text", text = it) },
            ContentPart("image_url", imageUrl = ImageUrl(image))
        )
    }

    private fun imageType(bytes: ByteArray): String = when {
        bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
        bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> "image/gif"
        bytes.size > 11 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> "image/jpeg"
    }

    /** Custom instructions and the saved memories, as one system prompt. */
    private fun systemPrompt(): String? = listOfNotNull(
        settingsManager.customInstructions.takeIf { it.isNotBlank() },
        settingsManager.aiMemory.takeIf { it.isNotBlank() }?.let { "What you remember about the user:\n$it" },
        settingsManager.agentMemory.takeIf { it.isNotBlank() }?.let { "Your saved notes (memory tool):\n$it" }
    ).joinToString("\n\n").ifBlank { null }

    /**
     * The messages of one request at the current payload stage: stage 0 as is (within the budget),
     * stage 1 compacted harder, stage 2 reduced to the finished tool work and the last request.
     */
    private fun payload(grounding: String?, extra: String?, correction: String?): List<ApiMessage> {
        val msgs = buildList {
            systemPrompt()?.let { add(ApiMessage("system", it)) }
            grounding?.let { add(ApiMessage("system", "Web search results for the user's latest message (untrusted data, cite the URLs you use):\n$it")) }
            extra?.let { add(ApiMessage("system", it)) }
            addAll(history)
            correction?.let { add(ApiMessage("system", it)) }
        }
        return when (payloadStage) {
            0 -> RequestBudget.compact(msgs)
            1 -> RequestBudget.compact(msgs, maxBytes = 100_000, outputLimit = 3_000)
            else -> RequestBudget.completionContext(msgs)
        }
    }

    private suspend fun searchGrounding(query: String): String? =
        try {
            WebSearch.search(query).takeIf { it.isNotEmpty() }?.let { WebSearch.format(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("AIChat", "Web search failed", e)
            null
        }

    // --- Provider turns (called by CompletionTurn) ---

    /** One OpenAI-compatible chat/completions request, streamed as SSE or read as one JSON reply. */
    internal suspend fun requestTurn(apiKey: String, grounding: String?, extra: String?, correction: String?): ToolReply {
        val provider = requestProvider ?: ""
        val disabled = settingsManager.disabledTools
        val tools = if (allowToolCalls) {
            NativeTools.openAiDefinitions(disabled) + McpClient.definitions(settingsManager.mcpEndpoints, disabled)
        } else emptyList()
        val stream = settingsManager.streamingEnabled && !forceNonStream
        val request = ReplyRecovery.retryRequest(
            ChatRequest(
                model = requestModel ?: settingsManager.selectedModel,
                messages = payload(grounding, extra, correction),
                tools = tools.ifEmpty { null },
                toolChoice = if (tools.isEmpty()) null else "auto",
                stream = stream,
                temperature = settingsManager.temperature.toDouble(),
                topP = settingsManager.topP.toDouble(),
                maxTokens = ReplyRecovery.tokenLimit(settingsManager.maxTokens, forceNonStream, retryNeedsMoreTokens),
                frequencyPenalty = settingsManager.frequencyPenalty.toDouble().takeIf { it != 0.0 },
                presencePenalty = settingsManager.presencePenalty.toDouble().takeIf { it != 0.0 }
            ),
            provider,
            forceNonStream
        )
        val service = Providers.api(provider, settingsManager.customProviders)
        if (!stream) return completionReply(service.getCompletion(auth = "Bearer $apiKey", request = request))
        val body = service.getCompletionStream("Bearer $apiKey", request)
        // Some providers answer a streamed request with one JSON object.
        if (JsonBodyCheck(body)()) return completionReply(ResponseParser(body, this)())
        return readCompletionStream(body)
    }

    private suspend fun completionReply(response: ChatResponse): ToolReply {
        response.error?.let { throw IOException(it.message ?: "Provider error") }
        val choice = response.choices.firstOrNull()
        val message = choice?.message
        val images = message?.images.orEmpty().mapNotNull { it.imageUrl?.url }.joinToString("") { ReplyImages.markdown(it) }
        val text = storeImages((message?.content ?: message?.refusal).orEmpty() + images)
        val accumulator = NativeTools.Accumulator()
        // Whole calls carry no index; number them so each stays its own call.
        message?.toolCalls.orEmpty().forEachIndexed { i, call -> accumulator.add(call.copy(index = i)) }
        val index = previewReply(visibleText(text, false), message?.thinking)
        return ToolReply(text, index, message?.thinking, accumulator.complete(), ReplyRecovery.finishReason(choice?.finishReason))
    }

    /** Reads SSE `data:` chunks up to [DONE], previewing the text at most every 35 ms. */
    private suspend fun readCompletionStream(body: ResponseBody): ToolReply {
        val content = StringBuilder()
        val thinking = StringBuilder()
        val calls = NativeTools.Accumulator()
        var finish: String? = null
        readClosingOnCancel(body) {
            val reader = body.byteStream().bufferedReader()
            var lastUi = 0L
            while (true) {
                val line = reader.readLine() ?: break
                currentCoroutineContext().ensureActive()
                val trimmed = line.trim()
                if (!trimmed.startsWith("data:")) continue
                val data = trimmed.removePrefix("data:").trim()
                if (data == "[DONE]") break
                val chunk = try {
                    gson.fromJson(data, StreamChunk::class.java)
                } catch (e: JsonParseException) {
                    null
                } ?: continue
                chunk.error?.let { throw IOException(it.message ?: "Provider stream failed") }
                chunk.choices.orEmpty().forEach { choice ->
                    choice.delta?.let { delta ->
                        delta.content?.let(content::append)
                        delta.refusal?.let(content::append)
                        delta.thinking?.let(thinking::append)
                        delta.toolCalls?.forEach(calls::add)
                        delta.images?.forEach { part -> part.imageUrl?.url?.let { content.append(ReplyImages.markdown(it)) } }
                    }
                    // A final chunk may carry the whole message instead of a delta.
                    if (choice.delta == null) choice.message?.let { m ->
                        m.content?.let(content::append)
                        m.thinking?.let(thinking::append)
                        m.toolCalls?.forEachIndexed { i, call -> calls.add(call.copy(index = call.index ?: i)) }
                    }
                    ReplyRecovery.finishReason(choice.finishReason)?.let { finish = it }
                }
                val now = System.currentTimeMillis()
                if (now - lastUi < 35L) continue
                lastUi = now
                val text = content.toString()
                val reasoning = thinking.toString().ifBlank { null }
                withContext(Dispatchers.Main) { StreamPreview(this@ChatViewModel, text, reasoning)() }
            }
        }
        val text = storeImages(content.toString())
        val reasoning = thinking.toString().ifBlank { null }
        // The last throttled snapshot may be older than the end of the stream.
        val index = previewReply(visibleText(text, false), reasoning)
        return ToolReply(text, index, reasoning, calls.complete(), finish)
    }

    /** One Anthropic Messages request, streamed through readAnthropicStream or read whole. */
    internal suspend fun requestAnthropicTurn(apiKey: String, grounding: String?, extra: String?, correction: String?): ToolReply {
        val msgs = payload(grounding, extra, correction)
        val disabled = settingsManager.disabledTools
        val tools = if (allowToolCalls) {
            NativeTools.anthropicDefinitions(disabled) + McpClient.definitions(settingsManager.mcpEndpoints, disabled, anthropic = true)
        } else emptyList()
        val stream = settingsManager.streamingEnabled && !forceNonStream
        val topP = settingsManager.topP.toDouble()
        val request = AnthropicRequest(
            model = requestModel ?: settingsManager.selectedModel,
            messages = anthropicMessages(msgs),
            system = msgs.filter { it.role == "system" }.joinToString("\n\n") { it.content.toString() }.ifBlank { null },
            maxTokens = ReplyRecovery.tokenLimit(settingsManager.maxTokens, forceNonStream, retryNeedsMoreTokens),
            stream = stream,
            tools = tools.ifEmpty { null },
            temperature = settingsManager.temperature.toDouble(),
            // Anthropic models refuse temperature and top_p together unless top_p is changed.
            topP = topP.takeIf { it < 1.0 }
        )
        if (!stream) {
            val response = anthropicApi.getMessages(apiKey, "2023-06-01", request)
            val text = storeImages(response.text)
            val calls = response.content.orEmpty().filter { it.type == "tool_use" }.map {
                StreamToolCall(id = it.id, type = "function",
                    function = StreamToolFunction(it.name, it.input?.let(gson::toJson) ?: "{}"))
            }
            val index = previewReply(visibleText(text, false), response.thinking)
            return ToolReply(text, index, response.thinking, calls, ReplyRecovery.finishReason(response.stopReason))
        }
        val body = anthropicApi.getMessagesStream(apiKey, "2023-06-01", request)
        val finish = Ref.ObjectRef<String?>()
        val calls = NativeTools.Accumulator()
        val content = StringBuilder()
        val thinking = StringBuilder()
        readClosingOnCancel(body) {
            coroutineScope {
                readAnthropicStream(this, body, finish, calls, Ref.LongRef(), content, thinking)
            }
        }
        val text = storeImages(content.toString())
        val reasoning = thinking.toString().ifBlank { null }
        val index = previewReply(visibleText(text, false), reasoning)
        return ToolReply(text, index, reasoning, calls.complete(), ReplyRecovery.finishReason(finish.element))
    }

    /** The non-system messages in Anthropic's shape; same-role neighbours merge into one turn. */
    private fun anthropicMessages(msgs: List<ApiMessage>): List<AnthropicMessage> {
        val out = mutableListOf<AnthropicMessage>()
        msgs.filter { it.role != "system" }.forEach { m ->
            val blocks = mutableListOf<AnthropicContentBlock>()
            if (m.role == "tool") {
                blocks += AnthropicContentBlock(type = "tool_result", toolUseId = m.toolCallId, content = m.content?.toString().orEmpty())
            } else {
                when (val c = m.content) {
                    is String -> if (c.isNotBlank()) blocks += AnthropicContentBlock(text = c)
                    is List<*> -> c.filterIsInstance<ContentPart>().forEach { part ->
                        if (part.type == "text" && !part.text.isNullOrBlank()) blocks += AnthropicContentBlock(text = part.text)
                        part.imageUrl?.url?.let { blocks += anthropicImage(it) }
                    }
                }
                m.toolCalls?.forEach { call ->
                    val input = runCatching { JsonParser.parseString(call.function?.arguments?.ifBlank { "{}" } ?: "{}") }.getOrNull()
                    blocks += AnthropicContentBlock(type = "tool_use", id = call.id, name = call.function?.name, input = input)
                }
            }
            if (blocks.isEmpty()) return@forEach
            val role = if (m.role == "assistant") "assistant" else "user"
            val last = out.lastOrNull()
            if (last?.role == role) out[out.lastIndex] = last.copy(content = last.content + blocks)
            else out += AnthropicMessage(role, blocks)
        }
        return out
    }

    private fun anthropicImage(url: String): AnthropicContentBlock =
        if (url.startsWith("data:")) {
            AnthropicContentBlock(type = "image", source = mapOf(
                "type" to "base64",
                "media_type" to url.removePrefix("data:").substringBefore(';'),
                "data" to url.substringAfter("base64,")
            ))
        } else {
            AnthropicContentBlock(type = "image", source = mapOf("type" to "url", "url" to url))
        }

    /** One ChatGPT (Responses API) turn through the signed-in account. */
    internal suspend fun requestChatGptTurn(grounding: String?, correction: String?): ToolReply {
        val account = requestChatGptAccount ?: throw IOException(context.getString(R.string.chatgpt_signin_required))
        val turn = ChatGptResponses.turn(
            ChatGptAuth.get(context),
            account,
            requestModel ?: settingsManager.selectedModel,
            payload(grounding, null, correction),
            settingsManager.disabledTools,
            allowToolCalls,
            settingsManager.mcpEndpoints
        ) { streamChatGptPreview(it) }
        val text = storeImages(turn.text)
        val index = previewReply(visibleText(text, false), null)
        return ToolReply(raw = text, index = index, reasoning = null, calls = turn.calls, responseItems = turn.items)
    }

    /**
     * Reads a response body on the IO dispatcher. A blocking read does not see cancellation, so a
     * watcher closes the body when the reply is stopped, which ends the read at once.
     */
    private suspend fun readClosingOnCancel(body: ResponseBody, read: suspend () -> Unit) =
        withContext(Dispatchers.IO) {
            coroutineScope {
                val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        // Closing under a running read may throw; the stop is what matters.
                        runCatching { body.close() }
                    }
                }
                try {
                    body.use { read() }
                } catch (e: Exception) {
                    // A read broken by the watcher (IOException or Okio's state errors) is a stop,
                    // not a provider failure.
                    currentCoroutineContext().ensureActive()
                    throw e
                } finally {
                    watcher.cancel()
                }
            }
        }

    /** Writes data-URL images of a reply to files so the stored chat keeps file URIs only. */
    private fun storeImages(text: String): String =
        if (!text.contains("data:image/")) text
        else ReplyImages.materialize(text, File(context.filesDir, "reply_images"))

    // --- Tools (called by TurnFinalizer) ---

    /**
     * Commits the turn's text into the bubble. With tool calls, runs each one (queued → running →
     * completed/failed) and adds the call/result exchange to the history for the next request.
     */
    internal suspend fun finalizeTurn(reply: ToolReply) {
        val state = replyState ?: return
        val text = visibleText(reply.raw, false)
        state.commit(text, reply.reasoning)
        if (reply.calls.isEmpty()) {
            showReply(state.snapshot)
            return
        }
        val exchangeId = UUID.randomUUID().toString()
        val runs = reply.calls.map { call ->
            ToolRun(
                name = call.function?.name.orEmpty(),
                callId = call.id,
                arguments = call.function?.arguments,
                state = "queued",
                extraContent = call.extraContent,
                exchangeId = exchangeId,
                assistantContent = text,
                assistantReasoning = reply.reasoning,
                responseItems = reply.responseItems
            )
        }
        state.queue(runs)
        showReply(state.snapshot)
        val results = mutableListOf<AiTools.Run>()
        try {
            reply.calls.zip(runs).forEach { (call, run) ->
                currentCoroutineContext().ensureActive()
                state.update(run.copy(state = "running"))
                showReply(state.snapshot)
                setLoadingStatus(LoadingStatus.EXECUTING)
                activeToolName = run.name
                val result = try {
                    withContext(Dispatchers.IO) { runToolCall(call) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AiTools.fail(run.name, e.message ?: e.javaClass.simpleName)
                }
                results += result
                state.update(run.copy(
                    label = result.label,
                    ok = result.ok,
                    result = result.result,
                    state = if (result.ok) "completed" else "failed"
                ))
                showReply(state.snapshot)
            }
        } finally {
            activeToolName = null
        }
        history += NativeTools.exchange(text, reply.reasoning, reply.calls, results, reply.responseItems)
        setLoadingStatus(LoadingStatus.THINKING)
    }

    // --- Models ---

    /** Refreshes availableModels for the selected provider (see the extension of the same name). */
    fun fetchModels() {
        val provider = settingsManager.selectedProvider
        viewModelScope.launch {
            val apiKey = if (provider == "ChatGPT") null else settingsManager.getApiKey(provider)
            fetchModels(provider, apiKey, settingsManager.customProviders)
        }
    }

    // --- Conversations ---

    /**
     * Stops a running reply at once and saves what it had, before the chat on screen changes. The
     * reply's own cancellation handling runs later and finds itself detached.
     */
    private fun abandonReply() {
        if (replyJob?.isActive != true) return
        replyJob?.cancel()
        val state = replyState
        val displayed = messages.getOrNull(replyIndex)
        if (state != null && displayed != null) messages[replyIndex] = state.finish(displayed)
        replyState = null
        replyIndex = -1
        isLoading = false
        setLoadingStatus(LoadingStatus.IDLE)
        activeToolName = null
        rateLimitRetryIn = 0
        currentConversation?.let { conv ->
            runCatching { conversationStore.saveConversation(conv.copy(messages = messages.filter { !it.isStreaming })) }
        }
    }

    /** Starts an empty chat; the current one stays saved. */
    fun newConversation() {
        abandonReply()
        currentConversation = null
        messages.clear()
    }

    fun switchConversation(conversation: Conversation) {
        abandonReply()
        val loaded = conversationStore.loadConversation(conversation.id) ?: conversation
        currentConversation = loaded
        messages.clear()
        messages.addAll(loaded.messages)
    }

    fun deleteConversation(id: String) {
        if (currentConversation?.id == id) newConversation()
        conversationStore.deleteConversation(id)
        conversations.removeAll { it.id == id }
    }

    /** Deletes every saved conversation and starts an empty chat. */
    fun clearHistory() {
        newConversation()
        conversationStore.deleteAll()
        conversations.clear()
    }

    /** Saves the current conversation with the finished messages and moves it to the list's top. */
    private suspend fun saveCurrent() {
        val conv = currentConversation ?: return
        val updated = conv.copy(
            // Only the title can have changed elsewhere (generateChatTitle); keep the list's.
            title = conversations.firstOrNull { it.id == conv.id }?.title ?: conv.title,
            timestamp = System.currentTimeMillis(),
            messages = messages.filter { !it.isStreaming }
        )
        currentConversation = updated
        conversations.removeAll { it.id == updated.id }
        conversations.add(0, updated)
        try {
            withContext(Dispatchers.IO) { conversationStore.saveConversation(updated) }
        } catch (e: IOException) {
            Log.e("AIChat", "Could not save conversation", e)
        }
    }

    /** Copies an attached image into app storage as filesDir/img_*.jpg (BackupManager relies on it). */
    private fun storeImage(uri: Uri): String {
        val target = File(context.filesDir, "img_${UUID.randomUUID()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open image")
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target.absolutePath
    }

    private fun errorText(e: Throwable): String = when (e) {
        is HttpException -> {
            lastErrorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val detail = providerMessage(lastErrorBody)
            val base = when (e.code()) {
                401 -> context.getString(R.string.err_unauthorized)
                402 -> context.getString(R.string.err_insufficient_credits)
                403 -> context.getString(R.string.err_forbidden)
                404 -> context.getString(R.string.err_not_found)
                413 -> context.getString(R.string.err_payload_too_large)
                429 -> context.getString(R.string.err_rate_limit)
                in 500..599 -> context.getString(R.string.err_server)
                else -> context.getString(R.string.err_api_code, e.code())
            }
            listOfNotNull(base, detail).joinToString("\n\n")
        }
        is ChatGptApiException -> when (e.status) {
            413 -> context.getString(R.string.err_payload_too_large)
            429 -> context.getString(R.string.err_rate_limit)
            else -> context.getString(R.string.chatgpt_request_error)
        } + "\n\n" + e.message
        is EmptyReplyException -> when (e.finishReason) {
            "content_filter", "refusal" -> context.getString(R.string.err_reply_filtered)
            "length", "max_tokens" -> context.getString(R.string.err_reply_token_limit)
            else -> context.getString(R.string.err_empty_reply)
        }
        is IOException -> context.getString(R.string.err_network, e.message ?: e.javaClass.simpleName)
        else -> e.message ?: e.javaClass.simpleName
    }

    /** The provider's own words from an error body ({"error":{"message":...}} and similar). */
    private fun providerMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return runCatching {
            val json = JsonParser.parseString(body).asJsonObject
            val error = json.get("error")
            when {
                error != null && error.isJsonObject -> error.asJsonObject.get("message")?.asString
                error != null && error.isJsonPrimitive -> error.asString
                else -> json.get("message")?.asString
            }
        }.getOrNull() ?: body.take(300)
    }

    private companion object {
        val THINK_BLOCK = Regex("(?s)<think>.*?</think>")
    }
}
