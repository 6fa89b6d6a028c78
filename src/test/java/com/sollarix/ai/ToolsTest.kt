/*
 * Issue 6's jobs through the app as it joins itself: chat turns on ChatViewModel (made as MainActivity
 * makes it) against stubs.ProviderStandIn, which calls an offered tool when the text says
 * "call <tool> {args}", so each tool runs through AiTools.execute / McpClient.execute with the view
 * model's scope; the web pages, search service and MCP server are stubs.SearchStub and stubs.McpStub;
 * the workspace files screen runs as ToolFilesActivity under compose ui-test.
 */
package com.sollarix.ai

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.McpStub
import stubs.ProviderStandIn
import stubs.SearchStub
import stubs.StubTls
import stubs.chatBodies

/**
 * Runs chat turns through ChatViewModel against a local ProviderStandIn, then checks the recorded
 * ToolRun and the request bodies the server received. setUp registers a custom provider named
 * Local with its key and model and selects it, so every turn of the lazily built view model goes
 * to that server. tearDown clears the ViewModelStore and closes the server. Each turn is awaited
 * by idling Robolectric's main looper in until, because posted work on that looper runs only when
 * it is idled. File checks read the workspace under ToolFiles.root, and the last test drives
 * ToolFilesActivity with the compose rule.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    /**
     * Used only by the workspace files test; the chat tests never touch it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var stand: ProviderStandIn
    private lateinit var sm: SettingsManager
    private val store = ViewModelStore()
    /**
     * Lazy, so the factory first runs inside a test, after setUp has chosen the provider and
     * model. The view model lives in store, which tearDown clears.
     */
    private val vm by lazy { ViewModelProvider(store, ChatViewModelFactory(app, SettingsManager(app))).get(ChatViewModel::class.java) }
    /**
     * A getter, so each use asks ToolFiles.root again rather than keeping one File.
     */
    private val ws get() = ToolFiles.root(app)

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The key and model the server accepts. The settings below must name the same ones, or the
        // turns would not reach a working model.
        stand = ProviderStandIn().addKey("sk-local", listOf("local/chat"))
        sm = SettingsManager(app)
        sm.customProviders = listOf(Providers.Custom(name = "Local", baseUrl = stand.baseUrl, models = listOf("local/chat")))
        // setApiKey returns whether the key was stored; the test stops here if it was not.
        assertTrue(sm.setApiKey("Local", "sk-local"))
        sm.selectedProvider = "Local"
        sm.selectedModel = "local/chat"
    }

    @After fun tearDown() {
        store.clear()
        stand.close()
    }

    /**
     * Checks done roughly every 5 ms for up to 30 seconds. Each round advances the main looper by
     * 50 ms so posted and delayed work runs, and check throws "timed out" once the deadline
     * passes.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * send starts a turn and isLoading drops when the turn ends. At that point the last message is
     * the reply, carrying any tool runs.
     */
    private fun ask(text: String): Message {
        vm.send(text)
        until { !vm.isLoading }
        return vm.messages.last()
    }

    /** One chat turn in which the model calls [tool] with [args]; the run as the reply records it. */
    private fun call(tool: String, args: String = "{}"): ToolRun = ask("call $tool $args").tools!!.single()

    /** The last chat request (title requests left out). */
    private fun lastChat(): JsonObject = stand.chatBodies.last { "Generate a short title" !in it.toString() }

    /** Tool names offered in the last chat request. */
    private fun offered(): List<String> = lastChat().getAsJsonArray("tools")
        ?.map { it.asJsonObject.getAsJsonObject("function")["name"].asString }.orEmpty()

    @Test fun fileToolsEditTheWorkspaceAndRefuseOutside() {
        // Each step runs in its own chat turn and builds on the file the previous step left.
        assertTrue(call("write", """{"path":"docs/a.txt","content":"alpha beta"}""").ok)
        assertEquals("alpha beta", call("read", """{"path":"docs/a.txt"}""").result)
        assertTrue(call("edit", """{"path":"docs/a.txt","find":"beta","replace":"gamma"}""").ok)
        // The edit is checked on disk, not only in the tool's reply.
        assertEquals("alpha gamma", File(ws, "docs/a.txt").readText())
        assertTrue("a.txt" in call("list", """{"path":"docs"}""").result!!)
        assertTrue(call("move", """{"from":"docs/a.txt","to":"b.txt"}""").ok)
        assertTrue(File(ws, "b.txt").isFile && !File(ws, "docs/a.txt").exists())
        assertTrue(call("delete", """{"path":"b.txt"}""").ok)
        assertFalse(File(ws, "b.txt").exists())

        File(app.filesDir, "secret.txt").writeText("private")
        // Paths with .. that leave the workspace must be refused. The read must not echo the
        // outside file's text, and the write must create nothing in filesDir's parent.
        val read = call("read", """{"path":"../secret.txt"}""")
        assertFalse(read.ok)
        assertFalse("private" in read.result!!)
        assertFalse(call("write", """{"path":"../../evil.txt","content":"x"}""").ok)
        assertFalse(File(app.filesDir.parentFile, "evil.txt").exists())
        // The outside file is unchanged after the refused calls.
        assertEquals("private", File(app.filesDir, "secret.txt").readText())
    }

    @Test fun fetchDownloadWebSearchAndGrounding() {
        // This SearchStub serves on its own port the HTML page that fetch and download read.
        SearchStub().use { web ->
            val url = "http://127.0.0.1:${web.port}/html/?q=red+fox"
            val page = call("fetch", """{"url":"$url"}""")
            // fetch must return the page as text: the result line must be present and no anchor
            // tag may remain. page.result is the assertion message, so a failure shows what came
            // back.
            assertTrue(page.result, page.ok && "Result 2 of 2 for red fox: all about fox." in page.result!! && "<a" !in page.result!!)
            // download saves the raw HTML, so the result__a class is still in the file.
            assertTrue(call("download", """{"url":"$url","path":"pages/fox.html"}""").ok)
            assertTrue("class=\"result__a\"" in File(ws, "pages/fox.html").readText())
        }
        // A second SearchStub on port 443 with a certificate for html.duckduckgo.com answers the
        // websearch tool's requests to that host.
        SearchStub(443, StubTls.serverContext("html.duckduckgo.com")).use { search ->
            val found = call("websearch", """{"query":"kotlin flow"}""").result!!
            // Results come back numbered, title then URL, and the sponsored entry is left out.
            assertTrue(found, "1. kotlin & kotlin flow\nhttps://example.org/kotlin?rank=1" in found && "Sponsored" !in found)
            // With web search on, an ordinary message is sent as a query, and a found URL ends up
            // in the chat request.
            sm.webSearchEnabled = true
            ask("green tea")
            assertTrue(search.queries.last().contains("green tea"))
            assertTrue(lastChat().toString().contains("https://example.org/tea?rank=2"))
        }
    }

    @Test fun shellRunsInWorkspaceAndMemoryIsKept() {
        // The device's /system/bin/sh, as a link to this machine's shell.
        File("/system/bin/sh").takeUnless { it.exists() }?.let {
            it.parentFile.mkdirs()
            Files.createSymbolicLink(it.toPath(), File("/bin/sh").toPath())
        }
        val shell = call("shell", """{"command":"echo made > made.txt; pwd; cat made.txt"}""")
        // pwd must print the workspace's canonical path, which shows the command ran with the
        // workspace as its working directory.
        assertTrue(shell.result, shell.ok && ws.canonicalPath in shell.result!! && "made" in shell.result!!)
        assertTrue(File(ws, "made.txt").isFile)

        // The first call sets the memory and append adds after a newline. The final call with no
        // arguments returns the whole text.
        call("memory", """{"content":"likes green tea"}""")
        call("memory", """{"content":"lives in Oslo","mode":"append"}""")
        assertEquals("likes green tea\nlives in Oslo", sm.agentMemory)
        assertEquals("likes green tea\nlives in Oslo", call("memory").result)
    }

    @Test fun disabledToolIsNotOfferedNorRunAndMasterSwitchSendsNone() {
        sm.disabledTools = ToolPolicy.setEnabled(emptySet(), "shell", false)
        // The model asks for exec, which is not offered, so the reply has no tool runs at all.
        assertNull(ask("""call exec {"command":"echo x > x.txt"}""").tools)
        assertTrue("read" in offered() && "shell" !in offered() && "exec" !in offered())
        // Calling AiTools.execute directly, bypassing the offered list, is still refused and
        // writes nothing.
        val forced = runBlocking { AiTools.execute(AiTools.Call("exec", mapOf("command" to "echo x > x.txt"), "", ""), vm.toolScope) }
        assertFalse(forced.ok)
        assertFalse(File(ws, "x.txt").exists())

        // With the master switch off, the request carries no tools field at all rather than an
        // empty list.
        sm.toolsEnabled = false
        assertNull(ask("""call read {"path":"a.txt"}""").tools)
        assertFalse(lastChat().has("tools"))
    }

    @Test fun mcpListsAndCallsServerTools() {
        McpStub().use { mcp ->
            // Entered as host:port/path, the way the settings field takes it.
            val endpoint = McpClient.normalizeEndpoint(mcp.endpoint.removePrefix("http://"))
            assertEquals(mcp.endpoint, endpoint)
            // The !! is needed because normalizeEndpoint's result is nullable.
            sm.mcpEndpoints = listOf(endpoint!!)
            // A plain turn, so the next request lists the MCP tools along with their server enum.
            ask("hello")
            val listTool = lastChat().getAsJsonArray("tools").map { it.asJsonObject.getAsJsonObject("function") }
                .single { it["name"].asString == "mcp_list" }
            // The server parameter is an enum; its first value is the name the MCP tools are then
            // called with.
            val server = (listTool["parameters"] as JsonObject).getAsJsonObject("properties")
                .getAsJsonObject("server").getAsJsonArray("enum")[0].asString

            val list = call("mcp_list", """{"server":"$server"}""")
            // The "nextCursor":"2" check shows that the server's paging cursor comes through in
            // the result.
            assertTrue(list.result, list.ok && "\"add\"" in list.result!! && "\"nextCursor\":\"2\"" in list.result!!)
            val sum = call("mcp_call", """{"server":"$server","name":"add","arguments":{"a":2,"b":40}}""")
            assertTrue(sum.result, sum.ok && "\"text\":\"42\"" in sum.result!!)
            // The stub records methods in order. mcp_call opens a session with initialize and its
            // notification, makes tools/call, then sends a DELETE that ends the session.
            assertEquals(listOf("initialize", "notifications/initialized", "tools/call", "DELETE"), mcp.methods.takeLast(4))
        }
    }

    @Test fun workspaceFilesScreenListsPreviewsAndDeletes() {
        fun file(rel: String, text: String, time: Long) = File(ws, rel).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(time) }
        // Modification times 1,000,000, 2,000,000 and 3,000,000 ms are set apart so the list's
        // date order can be checked.
        val old = file("old.txt", "old words", 1_000_000)
        val mid = file("sub/mid.md", "middle", 2_000_000)
        file("new.txt", "newest words", 3_000_000)
        // The list and the preview load off the main thread, and the screen takes no new deletion until the list
        // is reloaded: wait for their text to show, or to go, before the next step.
        fun shown(vararg texts: String) = compose.waitUntil(5_000) { texts.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
        // Opened on a file passed in EXTRA_FILE: its preview shows at once.
        ActivityScenario.launch<ToolFilesActivity>(Intent(app, ToolFilesActivity::class.java).putExtra(ToolFilesActivity.EXTRA_FILE, "new.txt")).use {
            // The scenario closes before the next launch, so only one ToolFilesActivity holds
            // compose content.
            shown("newest words")
        }
        ActivityScenario.launch(ToolFilesActivity::class.java).use {
            // The node's top edge within the root, used to compare row positions.
            fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
            shown("new.txt", "mid.md", "old.txt")
            // Newest first: new.txt (3,000,000) sits above mid.md (2,000,000), which sits above
            // old.txt (1,000,000).
            assertTrue(top("new.txt") < top("mid.md") && top("mid.md") < top("old.txt"))
            compose.onNodeWithText("old.txt").performClick()
            shown("old words")
            // The delete button is matched by its text in the preview.
            compose.onNodeWithText(app.getString(R.string.desc_delete_file)).performClick()
            compose.waitUntil(5_000) { !old.exists() }
            gone("old.txt")
            // A long press on a list row deletes the file without opening the preview.
            compose.onNodeWithText("mid.md").performTouchInput { longClick() }
            compose.waitUntil(5_000) { !mid.exists() }
            gone("mid.md")
            // Delete all asks for confirmation, and the second click answers that dialog.
            compose.onNodeWithContentDescription(app.getString(R.string.desc_delete_all_files)).performClick()
            compose.onNodeWithText(app.getString(R.string.btn_delete_all)).performClick()
            // list() returns null if the directory itself is gone, which also counts as empty.
            compose.waitUntil(5_000) { ws.list().isNullOrEmpty() }
            shown(app.getString(R.string.empty_tool_files_title))
        }
    }
}
