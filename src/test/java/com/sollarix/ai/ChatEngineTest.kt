/*
 * Issue 4's jobs through ChatViewModel as MainActivity builds it (ViewModelProvider with
 * ChatViewModelFactory), against stubs.ProviderStandIn: a custom OpenAI-compatible provider on
 * 127.0.0.1, and the built-in Claude provider on api.anthropic.com (hosts file → 127.0.0.1, TLS from
 * StubTls). The stand-in computes each reply from the request, so the assertions follow the text sent.
 */
package com.sollarix.ai

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import stubs.SearchStub
import stubs.StubTls
import stubs.chatBodies

@RunWith(RobolectricTestRunner::class)
class ChatEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var stand: ProviderStandIn
    private lateinit var sm: SettingsManager
    private val stores = mutableListOf<ViewModelStore>()

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        stand = ProviderStandIn().addKey("sk-local", listOf("local/chat-b", "local/chat-a"))
        sm = SettingsManager(app)
        sm.customProviders = listOf(Providers.Custom(name = "Local", baseUrl = stand.baseUrl, models = listOf("local/chat-a")))
        assertTrue(sm.setApiKey("Local", "sk-local"))
        sm.selectedProvider = "Local"
        sm.selectedModel = "local/chat-a"
    }

    @After fun tearDown() {
        stores.forEach { it.clear() }
        stand.close()
    }

    /** A view model made the way MainActivity makes it; a new store is a restarted app. */
    private fun viewModel(): ChatViewModel = ViewModelStore().also { stores += it }
        .let { ViewModelProvider(it, ChatViewModelFactory(app, SettingsManager(app))).get(ChatViewModel::class.java) }

    /** Runs the main looper (its clock too, for the rate-limit wait) until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun ChatViewModel.ask(text: String, image: Uri? = null): Message {
        send(text, image)
        until { !isLoading }
        return messages.last()
    }

    /** Chat requests the stand-in got, without the title requests. */
    private fun ProviderStandIn.chats(): List<JsonObject> = chatBodies.filterNot { "Generate a short title" in it.toString() }

    @Test fun openAiCompatibleReplyStreamedAndPlainWithSettings() {
        sm.customInstructions = "Answer briefly."
        sm.aiMemory = "Likes tea."
        sm.temperature = 0.3f
        sm.maxTokens = 777
        sm.webSearchEnabled = true
        val vm = viewModel()
        val streamed = SearchStub(443, StubTls.serverContext("html.duckduckgo.com")).use { vm.ask("hello there [think]") }
        assertEquals("You said: hello there [think].", streamed.content)
        assertEquals("Thinking about \"hello there [think]\"", streamed.reasoning)
        assertFalse(streamed.isStreaming || streamed.isError)
        val first = stand.chats().single()
        assertTrue(first["stream"].asBoolean)
        assertEquals("local/chat-a", first["model"].asString)
        assertEquals(0.3, first["temperature"].asDouble, 1e-6)
        assertEquals(777, first["max_tokens"].asInt)
        assertTrue(first.has("tools"))
        val system = first["messages"].asJsonArray[0].asJsonObject
        assertEquals("system", system["role"].asString)
        assertTrue(system["content"].asString.let { "Answer briefly." in it && "Likes tea." in it })
        // Web search grounding: the stand-in's results for the user's words reach the request.
        assertTrue(first["messages"].asJsonArray[1].asJsonObject["content"].asString.contains("https://example.org/hello"))

        // Streaming, tools and search off: one JSON reply, no tools offered; an attached image goes along.
        sm.webSearchEnabled = false
        sm.streamingEnabled = false
        sm.toolsEnabled = false
        val picture = File(app.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        val plain = vm.ask("what is this", Uri.fromFile(picture))
        assertEquals("You said: what is this. I see 1 image(s).", plain.content)
        val second = stand.chats().last()
        assertFalse(second["stream"].asBoolean)
        assertFalse(second.has("tools"))
        assertTrue(second.toString().contains("data:image/jpeg;base64,"))
        val stored = File(vm.messages[2].localImageUrl!!)
        assertTrue(stored.parentFile == app.filesDir.canonicalFile || stored.parentFile == app.filesDir)
        assertTrue(stored.name.startsWith("img_") && stored.name.endsWith(".jpg"))
        assertEquals(4, vm.messages.size)
    }

    @Test fun anthropicReplyStreamedAndPlain() {
        ProviderStandIn(443, StubTls.serverContext("api.anthropic.com")).use { claude ->
            claude.addKey("sk-ant-stand-in")
            assertTrue(sm.setApiKey("Claude", "sk-ant-stand-in"))
            sm.selectedProvider = "Claude"
            sm.selectedModel = "claude-sonnet-4-5"
            sm.customInstructions = "Be kind."
            val vm = viewModel()
            val streamed = vm.ask("bonjour [think]")
            assertEquals("You said: bonjour [think].", streamed.content)
            assertEquals("Thinking about \"bonjour [think]\"", streamed.reasoning)
            sm.streamingEnabled = false
            assertEquals("You said: encore.", vm.ask("encore").content)
            val bodies = claude.chats()
            assertEquals(listOf(true, false), bodies.map { it["stream"].asBoolean })
            assertEquals("Be kind.", bodies[0]["system"].asString)
            assertEquals("claude-sonnet-4-5", bodies[1]["model"].asString)
            // The earlier exchange goes back as alternating user/assistant turns.
            assertEquals(listOf("user", "assistant", "user"), bodies[1]["messages"].asJsonArray.map { it.asJsonObject["role"].asString })
        }
    }

    @Test fun toolCallRunsAndReplyContinuesWithItsResult() {
        val vm = viewModel()
        val reply = vm.ask("""please call write {"path":"notes/a.txt","content":"hi there"}""")
        assertEquals("hi there", File(ToolFiles.root(app), "notes/a.txt").readText())
        val run = reply.tools!!.single()
        assertEquals("write" to "completed", run.name to run.state)
        assertTrue(reply.content, reply.content.startsWith("Calling write.") && "Tool results: " in reply.content && "Wrote 8 characters" in reply.content)
        assertEquals("tool", stand.chats()[1]["messages"].asJsonArray.last().asJsonObject["role"].asString)
        // The next request replays the stored call and its result.
        vm.ask("thanks")
        val replay = stand.chats().last()["messages"].asJsonArray.map { it.asJsonObject }
        assertTrue(replay.any { it["role"].asString == "tool" && "Wrote 8 characters" in it["content"].asString })
        assertTrue(replay.any { it.has("tool_calls") })
    }

    @Test fun stopMidStreamThenRetry() {
        val vm = viewModel()
        vm.send("[slow] count")
        until { "w2" in vm.messages.last().content }
        vm.stopGeneration()
        until { !vm.isLoading }
        val stopped = vm.messages.last()
        assertTrue(stopped.content.startsWith("w1 w2"))
        assertFalse("END" in stopped.content || stopped.isStreaming || stopped.isError)
        assertEquals(stopped.content, ConversationStore(app).loadConversation(vm.currentConversation!!.id)!!.messages.last().content)

        vm.retryLastMessage()
        until { !vm.isLoading }
        assertEquals(2, vm.messages.size)
        assertTrue(vm.messages.last().content.endsWith("w40 END"))
    }

    @Test fun rateLimitTooLargeEmptyAndErrorReplies() {
        val vm = viewModel()
        vm.send("[429] wait")
        var counted = false
        until {
            if (vm.loadingStatus == LoadingStatus.RATE_LIMITED && vm.rateLimitRetryIn > 0) counted = true
            !vm.isLoading
        }
        assertTrue(counted)
        assertEquals("You said: [429] wait.", vm.messages.last().content)

        assertEquals("You said: [413] big.", vm.ask("[413] big").content)
        assertEquals(2, stand.chats().count { "[413] big" in it.toString() })

        // An empty reply gets one non-streamed retry carrying the retry instruction.
        assertEquals("You said: [empty] blank.", vm.ask("[empty] blank").content)
        val retry = stand.chats().last()
        assertFalse(retry["stream"].asBoolean)
        val instruction = app.getString(R.string.reply_retry_instruction)
        assertTrue(retry["messages"].asJsonArray.any { it.asJsonObject["content"].let { c -> c.isJsonPrimitive && c.asString == instruction } })

        val failed = vm.ask("[500] boom")
        assertTrue(failed.isError)
        assertTrue(failed.content, app.getString(R.string.err_server) in failed.content && "Stand-in server error for: [500] boom" in failed.content)
        assertEquals(LoadingStatus.IDLE, vm.loadingStatus)
    }

    @Test fun conversationsSavedTitledListedSwitchedDeletedCleared() {
        val vm = viewModel()
        vm.ask("plan a trip to rome")
        until { vm.conversations.firstOrNull()?.title == "Plan A Trip" }
        val firstId = vm.currentConversation!!.id
        vm.newConversation()
        assertTrue(vm.messages.isEmpty())
        vm.ask("second chat please")
        until { vm.conversations.firstOrNull()?.title == "Second Chat Please" }

        val restarted = viewModel()
        assertEquals(listOf("Second Chat Please", "Plan A Trip"), restarted.conversations.map { it.title })
        restarted.switchConversation(restarted.conversations[1])
        assertEquals(firstId, restarted.currentConversation!!.id)
        assertEquals(listOf("plan a trip to rome", "You said: plan a trip to rome."), restarted.messages.map { it.content })

        restarted.deleteConversation(firstId)
        assertNull(restarted.currentConversation)
        assertTrue(restarted.messages.isEmpty())
        assertEquals(listOf("Second Chat Please"), restarted.conversations.map { it.title })
        assertNull(ConversationStore(app).loadConversation(firstId))

        restarted.clearHistory()
        assertTrue(restarted.conversations.isEmpty())
        assertTrue(viewModel().conversations.isEmpty())
    }

    @Test fun modelListRefreshReplacesVanishedModel() {
        sm.selectedModel = "gone/model"
        val vm = viewModel()
        vm.fetchModels()
        until { vm.availableModels.isNotEmpty() }
        assertEquals(listOf("local/chat-a", "local/chat-b"), vm.availableModels.map { it.id })
        assertEquals("local/chat-a", sm.selectedModel)

        stand.addKey("sk-local", listOf("local/chat-c"))
        vm.fetchModels()
        until { vm.availableModels.map { it.id } == listOf("local/chat-c") }
        assertEquals("local/chat-c", sm.selectedModel)
    }
}
