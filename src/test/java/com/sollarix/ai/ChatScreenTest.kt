/*
 * Issue 5's jobs on the chat screen as MainActivity shows it once setup is complete, with a custom
 * provider on stubs.ProviderStandIn (127.0.0.1). Each test types, taps and picks as a user does;
 * the stand-in computes the replies from what was sent ("You said: ...", [think], [slow], [429],
 * "call <tool> {...}"), so the checks follow the text typed.
 */
package com.sollarix.ai

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import stubs.SearchStub
import stubs.StubTls
import stubs.chatBodies

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ChatScreenTest {
    /**
     * An empty compose rule launches no activity itself. Each test launches MainActivity through
     * chat(), and the rule then finds the Compose content of whatever activity is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * sm uses the same application preferences the screen reads. Values set here before launch are
     * what the chat starts with, and the tests read sm after taps to see what the UI stored.
     */
    private val sm = SettingsManager(app)
    private lateinit var stand: ProviderStandIn
    /**
     * Set inside chat(). Using activity or vm outside a chat block throws, because these are
     * lateinit.
     */
    private lateinit var activity: Activity
    private lateinit var vm: ChatViewModel

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Registers the key "sk-screen" with two model ids. Only "local/chat-a" is named on the
        // provider itself.
        stand = ProviderStandIn().addKey("sk-screen", listOf("local/chat-a", "local/vision-b"))
        sm.customProviders = listOf(Providers.Custom(name = "Local", baseUrl = stand.baseUrl, models = listOf("local/chat-a")))
        assertTrue(sm.setApiKey("Local", "sk-screen"))
        sm.selectedProvider = "Local"
        sm.selectedModel = "local/chat-a"
    }

    @After fun tearDown() = stand.close()

    /**
     * Formats a string resource with arguments, so expected text follows the app's own resources;
     * for example, s(R.string.status_rate_limited_in, 2).
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Reports whether any node matches the text right now, without waiting or asserting, which is
     * why callers poll it through until. With sub = true a substring is enough; streamed reply
     * checks need this because their words sit inside a longer node.
     */
    private fun has(text: String, sub: Boolean = false) = compose.onAllNodes(hasText(text, sub)).fetchSemanticsNodes().isNotEmpty()
    private fun hasDesc(id: Int) = compose.onAllNodes(hasContentDescription(s(id))).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper (and its clock) until [done]; replies arrive from the stand-in's threads. */
    private fun until(done: () -> Boolean) {
        // After thirty seconds the check fails, and its message carries every "AIChat" log line,
        // so a reply that never arrives shows why.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log: " + ShadowLog.getLogsForTag("AIChat").joinToString { "${it.msg} ${it.throwable}" } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Waits for the text to appear, clicks the first match, then lets recomposition settle before
     * the next check runs.
     */
    private fun click(text: String) {
        until { has(text) }
        compose.onAllNodes(hasText(text)).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Clicks the last node with the description. When several messages carry the same action, the
     * last one belongs to the newest message, which is what the copy and retry steps target.
     */
    private fun tap(descId: Int) {
        until { hasDesc(descId) }
        compose.onAllNodes(hasContentDescription(s(descId))).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * Takes the first node that accepts text input as the message field and reads its current text
     * from semantics.
     */
    private fun inputText() = compose.onAllNodes(hasSetTextAction()).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

    /**
     * Replacement clears whatever the field holds, so text left behind by Quote or Edit never
     * mixes in. With wait = false the call returns while the reply is still running, so a test can
     * watch statuses or stop it.
     */
    private fun send(text: String, wait: Boolean = true) {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        tap(R.string.desc_send)
        if (wait) until { !vm.isLoading }
    }

    /**
     * Looks up ChatViewModel through the activity's ViewModelStore, which returns an instance
     * already stored there under the default key instead of building one. vm therefore observes
     * the screen's state. use destroys the activity once block returns.
     */
    private fun chat(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { activity = it; vm = ViewModelProvider(it, ChatViewModelFactory(app, sm))[ChatViewModel::class.java] }
        compose.waitForIdle()
        block()
    }

    /**
     * Reads the first item of the primary clip; this throws if nothing was copied.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Drains the queue of started activities and returns the newest, so intents started earlier in
     * the test are not mistaken for this one. generateSequence stops at the first null, and last()
     * throws if none were started.
     */
    private fun lastStarted() = generateSequence { shadowOf(app).nextStartedActivity }.last()

    @Test fun sendStreamsWithStatusThoughtsAndToolRuns() = chat {
        // Not waiting lets the loop below watch the statuses while they show.
        send("hi [think] [slow]", wait = false)
        val seen = mutableSetOf<String>()
        until {
            // Both statuses are gathered on every poll, because each shows only while its phase
            // lasts. seen must end holding exactly these two.
            listOf(R.string.activity_thinking, R.string.activity_responding).map(::s).filterTo(seen) { has(it) }
            !vm.isLoading
        }
        assertEquals(setOf(s(R.string.activity_thinking), s(R.string.activity_responding)), seen)
        // "w40 END" is matched as a substring at the end of the streamed reply, showing that the
        // stream ran to completion.
        assertTrue(has("hi [think] [slow]") && has("w40 END", sub = true))
        // Thoughts stay folded until asked for.
        val thought = "Thinking about \"hi [think] [slow]\""
        assertFalse(has(thought))
        click(s(R.string.desc_show_thoughts))
        assertTrue(has(thought))
        click(s(R.string.desc_hide_thoughts))
        assertFalse(has(thought))

        // The raw string keeps the JSON quotes as typed. "hi there" is 8 characters, which gives
        // the "Wrote 8 characters" checked below.
        send("""please call write {"path":"notes/a.txt","content":"hi there"}""")
        assertTrue(has(s(R.string.tool_title_write)) && has(s(R.string.tool_status_completed)) && has("notes/a.txt"))
        click(s(R.string.tool_expand))
        assertTrue(has("Wrote 8 characters", sub = true))
        // View file must start ToolFilesActivity, carrying the workspace-relative path as its
        // extra.
        click(s(R.string.btn_view_file))
        val open = lastStarted()
        assertEquals(ToolFilesActivity::class.java.name, open.component?.className)
        assertEquals("notes/a.txt", open.getStringExtra(ToolFilesActivity.EXTRA_FILE))
    }

    @Test fun stopWhileStreamingThenRetryOnlyTheLastReply() = chat {
        // A first full exchange means two replies exist, so the Retry count below shows that only
        // the last reply offers it.
        send("first")
        send("count [slow]", wait = false)
        // Waits for the partial text "w2 " and then stops mid-stream; the missing "END" below
        // shows the reply was cut off.
        until { has("w2 ", sub = true) }
        tap(R.string.desc_stop)
        until { !vm.isLoading }
        assertFalse(has("END", sub = true))
        // Two replies, one Retry: only the last message offers it.
        assertEquals(1, compose.onAllNodes(hasContentDescription(s(R.string.desc_action_retry))).fetchSemanticsNodes().size)
        tap(R.string.desc_action_retry)
        // Retry regenerates the last reply, and this time it runs to its end.
        until { !vm.isLoading && has("w40 END", sub = true) }
        // Stopped before any text (while a rate limit is waited out): the question, now last, offers Retry.
        send("again [429]", wait = false)
        // The rate-limit status shows a 2 as its countdown figure; Stop is pressed while it waits.
        until { has(s(R.string.status_rate_limited_in, 2)) }
        tap(R.string.desc_stop)
        until { !vm.isLoading }
        // Stopping before any text arrived leaves no assistant message, so the user's question is
        // last.
        assertEquals("user", vm.messages.last().role)
        tap(R.string.desc_action_retry)
        until { !vm.isLoading && has("You said: again [429].") }
    }

    @Test fun copyShareQuoteEditAndCopyCode() = chat {
        val code = "```kotlin\nval x = 1\n```"
        send(code)
        val reply = "You said: $code."
        // Copy code puts only the block's body on the clipboard, without the fences or language
        // tag.
        tap(R.string.desc_copy_code)
        assertEquals("val x = 1", clipboard())
        // Copy on the message takes the whole reply, fences included.
        tap(R.string.desc_action_copy)
        assertEquals(reply, clipboard())
        tap(R.string.desc_action_share)
        val share = lastStarted()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Share starts a chooser that wraps the real intent, and the reply travels as that
        // intent's EXTRA_TEXT.
        assertEquals(reply, (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        tap(R.string.desc_action_quote)
        // Quote prefixes each line with "> ". The field's text is the failure message, so a
        // mismatch shows what was inserted.
        assertTrue(inputText(), inputText().startsWith("> You said: ```kotlin\n> val x = 1"))
        tap(R.string.desc_action_edit)
        // Edit puts the sent question back in the field, replacing the quote.
        assertEquals(code, inputText())
    }

    @Test fun attachRemoveAndSendImage() = chat {
        // Writes an 8 by 8 PNG into the cache to serve as the picked image.
        val picture = File(app.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Robolectric runs no real picker. attach answers the pending activity-for-result request
        // itself, with a file Uri for the picture, then waits for the preview.
        fun attach() {
            tap(R.string.desc_more_actions)
            click(s(R.string.desc_add_image))
            val shadow = shadowOf(activity)
            until { shadow.peekNextStartedActivityForResult() != null }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            until { hasDesc(R.string.desc_attached_image) }
        }
        attach()
        tap(R.string.desc_remove_image)
        assertFalse(hasDesc(R.string.desc_attached_image))
        attach()
        send("what is this")
        // Sending consumes the attachment: the preview is gone and the image shows on the user's
        // message instead.
        assertFalse(hasDesc(R.string.desc_attached_image))
        assertTrue(hasDesc(R.string.desc_user_image) && has("You said: what is this. I see 1 image(s)."))
        // A reply naming a workspace image shows it, also where the workspace path passes through
        // a link, as the app's storage directory does on a device.
        val linked = File(app.cacheDir, "linked-workspace").apply { mkdirs() }
        picture.copyTo(File(linked, "shot.png"))
        // The workspace root is replaced by a symbolic link to a directory that holds shot.png, so
        // the image path resolves only through that link.
        ToolFiles.root(app).deleteRecursively()
        Files.createSymbolicLink(ToolFiles.root(app).toPath(), linked.toPath())
        send("![](shot.png)")
        assertTrue(hasDesc(R.string.desc_reply_image))
    }

    @Test fun webSearchFromAttachMenuGroundsTheMessage() =
        SearchStub(443, StubTls.serverContext("html.duckduckgo.com")).use { search ->
            chat {
                tap(R.string.desc_more_actions)
                click(s(R.string.desc_web_search))
                // The toggle is persisted, and a chip with the web-search label shows in the
                // composer.
                assertTrue(sm.webSearchEnabled && has(s(R.string.desc_web_search)))
                send("kotlin flows")
                // The search stub must have received the message as a query; on failure the app's
                // log lines explain why.
                assertTrue(ShadowLog.getLogsForTag("AIChat").joinToString { "${it.msg} ${it.throwable}" }, search.queries.any { "kotlin flows" in it })
                // The provider request carrying the message must also carry search results,
                // recognised by the link "example.org/kotlin".
                assertTrue(stand.chatBodies.first { "kotlin flows" in it.toString() }.toString().contains("example.org/kotlin"))
            }
        }

    @Test fun drawerNewSwitchAndDeleteConversations() = chat {
        send("alpha one")
        tap(R.string.desc_open_menu)
        // The conversation is titled from its first message, title-cased: "alpha one" becomes
        // "Alpha One".
        until { has("Alpha One") }
        click(s(R.string.desc_new_chat))
        until { has(s(R.string.empty_greeting)) }
        send("beta two")
        tap(R.string.desc_open_menu)
        until { has("Beta Two") }
        // Switching loads Alpha's messages alone; none of Beta's text stays on screen.
        click("Alpha One")
        until { has("You said: alpha one.") && !has("beta two") }
        tap(R.string.desc_open_menu)
        // Newest first: the first trash icon is Beta's.
        until { has("Beta Two") }
        // The literal "Delete" description is matched here, not a resource string.
        compose.onAllNodes(hasContentDescription("Delete")).onFirst().performClick()
        until { !has("Beta Two") }
        assertEquals(listOf("Alpha One"), vm.conversations.map { it.title })
        assertTrue(has("Alpha One") && has("You said: alpha one."))
    }

    @Test fun modelPickerProvidersSearchFiltersAndSelection() {
        // The stand-in's lists for the two keys, with OpenRouter's modality so one model reads as vision.
        val lists = mapOf("sk-screen" to listOf("local/chat-a", "local/vision-b"), "sk-other" to listOf("other/model-x"))
        // Replaces the models route. Each answer lists the ids kept for the caller's key, with a
        // modality that contains "image" only for ids naming vision. "local/vision-b" therefore
        // counts as a vision model and the others do not.
        stand.addKey("sk-other").route("/models") { ex, caller ->
            stand.send(ex, 200, JsonObject().apply {
                add("data", JsonArray().apply {
                    lists[caller.key].orEmpty().forEach { id ->
                        add(JsonObject().apply {
                            addProperty("id", id)
                            add("architecture", JsonObject().apply {
                                addProperty("modality", if ("vision" in id) "text+image->text" else "text->text")
                            })
                        })
                    }
                })
            })
        }
        sm.customProviders = sm.customProviders + Providers.Custom(name = "Other", baseUrl = stand.baseUrl, models = listOf("other/model-x"))
        assertTrue(sm.setApiKey("Other", "sk-other"))
        chat {
            // Local's key lists two models, so the picker opens with a count of 2.
            until { vm.availableModels.size == 2 }
            fun count(n: Int) = app.resources.getQuantityString(R.plurals.label_model_count, n, n)
            tap(R.string.menu_more)
            click(s(R.string.menu_change_model))
            until { has(s(R.string.label_select_model)) }
            assertTrue(has(count(2)))
            compose.onNode(hasText("local/chat-a") and isSelected()).assertExists()
            compose.onNode(hasText("Other") and hasClickAction()).assertExists()
            // Searching "vision" leaves only "local/vision-b", giving a count of 1. The clear
            // button then restores both.
            compose.onNode(hasSetTextAction() and hasText(s(R.string.placeholder_search_models))).performTextInput("vision")
            until { has(count(1)) }
            tap(R.string.btn_clear_text)
            until { has(count(2)) }
            // The vision filter keeps the same single model that the text search found.
            click(s(R.string.label_vision))
            until { has(count(1)) && has("local/vision-b") }
            click(s(R.string.label_all_models))
            until { has(count(2)) }
            compose.onNode(hasText("local/vision-b") and hasClickAction()).performClick()
            until { !has(s(R.string.label_select_model)) }
            assertEquals("local/vision-b", sm.selectedModel)
            assertTrue(has("local/vision-b"))

            tap(R.string.menu_more)
            click(s(R.string.menu_change_model))
            // Choosing Other loads that key's one-model list and selects its only model, as the
            // pair checked below shows.
            compose.onNode(hasText("Other") and hasClickAction()).performClick()
            until { vm.availableModels.map { it.id } == listOf("other/model-x") }
            assertEquals("Other" to "other/model-x", sm.selectedProvider to sm.selectedModel)
            until { compose.onAllNodes(hasText("other/model-x") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun clearHistoryThroughConfirmAndOpenSettings() = chat {
        send("keep me")
        tap(R.string.menu_more)
        click(s(R.string.menu_clear_history))
        until { has(s(R.string.dialog_clear_text)) }
        click(s(R.string.btn_clear))
        until { has(s(R.string.empty_greeting)) }
        // Clearing empties both the in-memory list and the stored conversations.
        assertTrue(vm.conversations.isEmpty() && ConversationStore(app).listConversations().isEmpty())
        tap(R.string.menu_more)
        click(s(R.string.menu_settings))
        assertEquals(SettingsActivity::class.java.name, lastStarted().component?.className)
    }

    @Test fun scrollToLatestAndRateLimitCountdown() {
        // Forty messages alternate roles: odd lines are the user's, even lines the assistant's.
        val long = (1..40).map { Message(role = if (it % 2 == 1) "user" else "assistant", content = "line $it") }
        ConversationStore(app).saveConversation(Conversation(ConversationIds.newId(), "Long chat", messages = long))
        chat {
            tap(R.string.desc_open_menu)
            click("Long chat")
            // Opening a chat lands on its newest message, so no scroll-to-bottom button shows.
            until { has("line 40") && !hasDesc(R.string.desc_scroll_to_bottom) }
            // Swiping down moves toward earlier messages, away from the bottom, and that brings up
            // the button.
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("line 40"))).performTouchInput { swipeDown() }
            until { hasDesc(R.string.desc_scroll_to_bottom) }
            tap(R.string.desc_scroll_to_bottom)
            until { !hasDesc(R.string.desc_scroll_to_bottom) }
            compose.onNode(hasText("line 40")).assertIsDisplayed()

            send("[429] wait", wait = false)
            val countdown = mutableSetOf<String>()
            until {
                (1..5).map { s(R.string.status_rate_limited_in, it) }.filterTo(countdown) { has(it) }
                !vm.isLoading
            }
            // At least two distinct figures must have shown, proving the status counted down
            // instead of holding one value.
            assertTrue(countdown.toString(), countdown.size >= 2)
            assertTrue(has("You said: [429] wait."))
        }
    }

    @Test fun updatePromptInstallOpensUpdateActivity() {
        // A latest code version of Int.MAX_VALUE exceeds any installed version, so the update
        // prompt must appear at launch.
        UpdateChecker.remember(app, AppUpdateConfig(appPackageName = app.packageName, appLatestCodeVersion = Int.MAX_VALUE,
            appLatestVersion = "9.9.9"), sm.updateChannel)
        chat {
            until { has(s(R.string.update_available_title)) }
            assertTrue(has(s(R.string.update_version_badge, "9.9.9"), sub = true))
            click(s(R.string.btn_install_update))
            assertEquals(UpdateActivity::class.java.name, lastStarted().component?.className)
            // Tapping install both starts UpdateActivity and dismisses the prompt.
            assertFalse(has(s(R.string.update_available_title)))
        }
    }
}
