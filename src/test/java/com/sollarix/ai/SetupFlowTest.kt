/*
 * Issue 3's first-run jobs as the user meets them in SetupActivity: a valid key checked against
 * the provider stand-in (built-in OpenAI on its real host), a rejected key and an unreachable
 * provider with their ways to continue, a custom provider on 127.0.0.1, and a backup restore.
 */
package com.sollarix.ai

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import stubs.StubTls
import java.io.File

/**
 * Drives SetupActivity with compose ui-test on a tall screen and checks where each first-run path
 * ends up. For each path it looks at whether the chat activity started, what SettingsManager
 * stored and which requests the provider server received. The ProviderStandIn for the built-in
 * provider opens in start and closes in stop. The unreachable-provider test closes it early, so
 * the key check there fails on the network. chatOpened reads the application's list of started
 * activities. That list outlives each ActivityScenario, so the chat check can run after the
 * scenario has closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SetupFlowTest {
    /**
     * The rule starts no activity itself. Each test launches its own with ActivityScenario, and
     * the rule then finds that activity's compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = SettingsUi(compose)
    /**
     * Built on the same application context as the activity, so the tests can read back what setup
     * saved.
     */
    private val settings = SettingsManager(ui.app)
    /**
     * Made fresh in start for each test.
     */
    private lateinit var openAi: ProviderStandIn

    @Before fun start() {
        // Runs first in every test, before any key is saved or read.
        AndroidKeyStoreStandIn.install()
        // api.openai.com is 127.0.0.1 in the tests' hosts file; the seeded certificate covers it.
        openAi = ProviderStandIn(443, StubTls.serverContext("auth.openai.com")).addKey("sk-good-123")
    }

    /**
     * Runs after each test, including the one that already closed openAi at its start.
     */
    @After fun stop() = openAi.close()

    /** Whether the latest activity started is the chat screen; consume takes it off the list. */
    private fun chatOpened(consume: Boolean = true): Boolean = shadowOf(ui.app).let {
        // Peeking leaves the entry in place, so waitForChat can poll without using up the chat
        // start that the test asserts on afterwards. A null from either call compares unequal to
        // the class name and gives false.
        if (consume) it.nextStartedActivity else it.peekNextStartedActivity()
    }?.component?.className == MainActivity::class.java.name

    /**
     * Polls for up to 60 seconds, because the key check has to reach the provider server before
     * chat opens.
     */
    private fun waitForChat() = compose.waitUntil(60_000) { chatOpened(consume = false) }

    /** Picks [provider], types [key] and presses Get started. */
    private fun enterKey(provider: String, key: String) {
        // Providers are matched by their shown text, so a custom provider is picked by its name.
        ui.click(provider)
        // Replaces the field's whole text, so the key goes in exactly as given, spaces included.
        ui.type("API Key", key)
        ui.click(ui.text(R.string.btn_get_started))
    }

    @Test fun validKeyIsCheckedSavedAndOpensChat() {
        ActivityScenario.launch(SetupActivity::class.java).use {
            // The spaces around the key check that setup trims it: both the server and the
            // settings see sk-good-123 without them.
            enterKey("OpenAI", " sk-good-123 ")
            waitForChat()
        }
        assertTrue(chatOpened())
        // The server records each request as method, path and key; here that is the models list
        // used to check the key.
        assertTrue(openAi.requests.contains("GET /v1/models sk-good-123"))
        assertEquals("sk-good-123", settings.getApiKey("OpenAI"))
        assertEquals("OpenAI", settings.selectedProvider)
        // Reads the raw preference values. At least one must carry the enc:v1: prefix and none may
        // contain the key text, so the key is not stored as typed.
        val raw = ui.app.getSharedPreferences("ai_chat_settings", 0).all.values.map { it.toString() }
        assertTrue(raw.any { it.startsWith("enc:v1:") } && raw.none { it.contains("sk-good") })
        // Launching setup again goes straight on to chat.
        assertTrue(Robolectric.buildActivity(SetupActivity::class.java).create().get().isFinishing)
        // The chat start from the relaunch is the next entry, because the earlier chatOpened call
        // consumed the first one.
        assertTrue(chatOpened())
    }

    @Test fun rejectedKeyShowsErrorAndSkipSavesIt() {
        ActivityScenario.launch(SetupActivity::class.java).use {
            enterKey("OpenAI", "sk-wrong-1")
            ui.waitFor(ui.text(R.string.error_invalid_key))
            // A rejected key leaves setup incomplete until the user chooses to skip.
            assertFalse(settings.isSetupComplete())
            ui.click("Skip validation")
        }
        // Skip validation still saves the rejected key and selects its provider.
        assertTrue(chatOpened())
        assertEquals("sk-wrong-1", settings.getApiKey("OpenAI"))
        assertEquals("OpenAI", settings.selectedProvider)
    }

    @Test fun unreachableProviderOffersContinueAnyway() {
        // With the server closed, nothing listens on the built-in provider's port. The key check
        // therefore fails with a network error rather than a rejection.
        openAi.close()
        ActivityScenario.launch(SetupActivity::class.java).use {
            enterKey("OpenAI", "sk-offline-1")
            // err_network is formatted with an empty argument and trimmed. What remains is its
            // fixed text, which is then found as a substring of the shown message that includes
            // the real error.
            ui.waitFor(ui.text(R.string.err_network, "").trim(), substring = true)
            ui.click("Continue anyway")
        }
        assertTrue(chatOpened())
        assertEquals("sk-offline-1", settings.getApiKey("OpenAI"))
    }

    @Test fun customProviderOnLoopbackIsChecked() {
        // local.baseUrl gives the custom provider its address. use closes the server before the
        // final assertions, which need only saved state.
        ProviderStandIn().addKey("local-key-1").use { local ->
            settings.customProviders = listOf(Providers.Custom("Homelab", local.baseUrl, models = listOf("llama-local")))
            ActivityScenario.launch(SetupActivity::class.java).use {
                enterKey("Homelab", "local-key-1")
                waitForChat()
            }
            // The models request carrying the custom key shows that a custom provider is checked
            // the same way as the built-in one.
            assertTrue(local.requests.contains("GET /v1/models local-key-1"))
        }
        assertTrue(chatOpened())
        assertEquals("Homelab", settings.selectedProvider)
        assertEquals("local-key-1", settings.getApiKey("Homelab"))
    }

    // A dialog on the tall test screen never lets Compose settle under Robolectric: default size here.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun backupRestoresFromSetup() {
        val store = ConversationStore(ui.app)
        val file = File(ui.app.cacheDir, "setup.backup")
        store.saveConversation(Conversation("trip", "Trip", messages = listOf(Message(role = "user", content = "Plan a trip"))))
        settings.customInstructions = "Answer in French"
        settings.setApiKey("Groq", "gsk-restored-1")
        // export returns true on success. These password chars are what the restore must match.
        assertTrue(BackupManager.export(ui.app, android.net.Uri.fromFile(file), "correct horse".toCharArray()))
        // Wipes both stores after exporting, so anything read after the restore can only come from
        // the backup file.
        store.deleteAll()
        ui.app.getSharedPreferences("ai_chat_settings", 0).edit().clear().commit()

        ActivityScenario.launch(SetupActivity::class.java).use { scenario ->
            var activity: Activity? = null
            // Hands out the activity so pick can read the document requests it started for a
            // result.
            scenario.onActivity { activity = it }
            ui.click("Restore from backup")
            ui.pick(activity!!, file)
            // Finds the password field by the dialog's title text; type takes the last match.
            ui.type(ui.text(R.string.backup_password_title), "wrong horse")
            ui.click(ui.text(R.string.backup_restore_button), last = true)
            // A wrong password shows the failure and keeps setup open, so the user can try the
            // same file again.
            ui.waitFor(ui.text(R.string.backup_import_failed))
            assertFalse(chatOpened(consume = false))

            // Picking again starts a fresh document request, because pick consumed the earlier
            // one.
            ui.click("Restore from backup")
            ui.pick(activity!!, file)
            ui.type(ui.text(R.string.backup_password_title), "correct horse")
            ui.click(ui.text(R.string.backup_restore_button), last = true)
            waitForChat()
        }
        assertTrue(chatOpened())
        // single() also checks that the restore left exactly one message, with no duplicates.
        assertEquals("Plan a trip", store.loadConversation("trip")!!.messages.single().content)
        assertEquals("Answer in French", settings.customInstructions)
        assertEquals("gsk-restored-1", settings.getApiKey("Groq"))
        // The restore alone marks setup complete, even though no key was typed during setup.
        assertTrue(settings.isSetupComplete())
    }
}
