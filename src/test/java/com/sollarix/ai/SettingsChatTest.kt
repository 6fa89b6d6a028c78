/*
 * Issue 7's jobs where a settings change must reach the chat: model parameters and custom
 * instructions set on the settings screen travel in the next request (stubs.ProviderStandIn on
 * 127.0.0.1 as a custom provider), and the streaming, thinking, tool-output, web-search and tools
 * switches change what the chat sends and shows (web search through stubs.SearchStub).
 */
package com.sollarix.ai

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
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
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import stubs.SearchStub
import stubs.StubTls
import stubs.chatBodies
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = SettingsUi(compose)
    private val settings = SettingsManager(ui.app)
    private lateinit var stand: ProviderStandIn

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        stand = ProviderStandIn().addKey("sk-settings-test")
        settings.customProviders = listOf(Providers.Custom(name = "Local", baseUrl = stand.baseUrl, models = listOf("stand-in/chat")))
        assertTrue(settings.setApiKey("Local", "sk-settings-test"))
        settings.selectedProvider = "Local"
        settings.selectedModel = "stand-in/chat"
    }

    @After fun tearDown() = stand.close()

    /** Sends [text] through the chat MainActivity shows, waits for the reply, then runs [check] on the open screen. */
    private fun chat(text: String, check: () -> Unit = {}) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var vm: ChatViewModel
        scenario.onActivity { vm = ViewModelProvider(it, ChatViewModelFactory(ui.app, settings))[ChatViewModel::class.java] }
        vm.send(text)
        val end = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5)
        } while (vm.isLoading && System.currentTimeMillis() < end)
        assertFalse(vm.isLoading)
        compose.waitForIdle()
        check()
    }

    private fun switch(title: Int) = ui.click(ui.text(title))

    @Test fun parametersAndInstructionsReachTheNextRequest() {
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            compose.onNode(hasContentDescription(ui.text(R.string.param_temperature)))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
            ui.type(ui.text(R.string.label_custom_instructions), "Answer like a pirate.")
            // Back must finish the activity; the new values are then checked in the request sent
            // from MainActivity below.
            compose.onNode(hasContentDescription(ui.text(R.string.desc_back))).performClick()
            var finishing = false
            scenario.onActivity { a: Activity -> finishing = a.isFinishing }
            assertTrue(finishing)
        }
        chat("Hello there")
        // This takes the first recorded body containing the typed text, because other requests may
        // also have been recorded.
        val body = stand.chatBodies.first { "Hello there" in it.toString() }
        assertEquals(1.5, body["temperature"].asDouble, 0.001)
        // The custom instructions travel in the first message of the request.
        assertTrue(body.getAsJsonArray("messages").first().toString().contains("Answer like a pirate."))
    }

    @Test fun switchesChangeWhatTheChatSendsAndShows() {
        SearchStub(443, StubTls.serverContext("html.duckduckgo.com")).use { search ->
            ActivityScenario.launch(SettingsActivity::class.java).use {
                // Each click flips one switch from its current state. Streaming, thinking display,
                // tool output and web search are all toggled here.
                switch(R.string.setting_streaming); switch(R.string.setting_show_thinking)
                switch(R.string.setting_show_tool_output); switch(R.string.setting_web_search)
            }
            chat("[think] call time {}") {
                // The reply had reasoning and a tool run, but neither thoughts nor output are offered.
                ui.waitFor(ui.text(R.string.tool_title_time))
                assertTrue(compose.onAllNodes(hasText(ui.text(R.string.desc_show_thoughts))).fetchSemanticsNodes().isEmpty())
                assertTrue(compose.onAllNodes(hasText(ui.text(R.string.tool_expand))).fetchSemanticsNodes().isEmpty())
            }
            val first = stand.chatBodies.first { "call time" in it.toString() }
            // The request either has no stream field or does not set it to true.
            assertFalse(first["stream"]?.asBoolean == true)
            // Tools were left on, so the request still lists them.
            assertTrue(first.getAsJsonArray("tools").size() > 0)
            assertTrue(search.queries.any { "call time" in it })
        }
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // This second visit turns web search off again and switches tools off.
            switch(R.string.setting_web_search); switch(R.string.setting_tools)
        }
        chat("again call time {}")
        assertTrue(stand.chatBodies.last { "again call time" in it.toString() }.getAsJsonArray("tools")?.size() ?: 0 == 0)
    }
}
