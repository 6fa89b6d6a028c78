/*
 * Issue 3's API-keys sheet as the Settings screen opens it: search and the All / Configured
 * filters, saving a key verified against the provider stand-in (stored and made active with its
 * default model), using a provider whose key is stored, removing the active key (another
 * configured provider takes over), and adding then deleting a custom provider.
 */
package com.sollarix.ai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import stubs.StubTls

@RunWith(RobolectricTestRunner::class)
// 320dp wide, not 411dp like the other settings tests: at 411dp any text field inside an
// AlertDialog keeps Compose from going idle under Robolectric (even disabled or unfocused).
@Config(qualifiers = "w320dp-h2400dp")
class ApiKeySheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = SettingsUi(compose)
    private val settings = SettingsManager(ui.app)

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openSheet() {
        ui.click(ui.text(R.string.settings_api_keys_title))
        ui.waitFor(ui.text(R.string.connections_title))
    }

    /** Searches for [name] and opens its key dialog. */
    private fun openProvider(name: String) {
        ui.type(ui.text(R.string.connections_search), name)
        // The last match is the row: the search field above it holds the same text.
        ui.click(name, last = true)
        ui.waitFor(ui.text(R.string.label_api_key))
    }

    @Test fun searchFiltersSaveUseAndRemoveKeys() {
        settings.setApiKey("Groq", "gsk-stored-1")
        ProviderStandIn(443, StubTls.serverContext("auth.openai.com")).addKey("sk-sheet-1").use { openAi ->
            ActivityScenario.launch(SettingsActivity::class.java).use {
                openSheet()
                ui.type(ui.text(R.string.connections_search), "open")
                ui.waitFor("OpenRouter")
                assertFalse(shown("Groq"))
                ui.type(ui.text(R.string.connections_search), "")
                ui.click(ui.text(R.string.connections_saved))
                ui.waitFor("Groq")
                assertFalse(shown("Claude"))
                ui.click(ui.text(R.string.connections_all))
                ui.waitFor("Claude")

                // Save and verify: checked against the stand-in, stored, and made active.
                openProvider("OpenAI")
                ui.type(ui.text(R.string.label_api_key), " sk-sheet-1 ")
                ui.click(ui.text(R.string.connections_test_use))
                // The model is set after the provider, and off the test thread under the test rule.
                compose.waitUntil(30_000) { settings.selectedModel == Providers.defaultModel("OpenAI") }
                assertTrue(openAi.requests.contains("GET /v1/models sk-sheet-1"))
                assertEquals("sk-sheet-1", settings.getApiKey("OpenAI"))
                assertEquals("OpenAI", settings.selectedProvider)
                ui.click(ui.text(android.R.string.cancel), last = true)

                // Use the stored Groq key.
                openProvider("Groq")
                ui.click(ui.text(R.string.connections_use_saved))
                assertEquals("Groq", settings.selectedProvider)
                assertEquals(Providers.defaultModel("Groq"), settings.selectedModel)

                // Remove Groq's key: OpenAI, still configured, becomes active.
                openProvider("Groq")
                ui.click(ui.text(R.string.connections_remove_key))
                ui.click(ui.text(R.string.connections_confirm_remove), last = true)
                assertFalse(settings.hasStoredApiKey("Groq"))
                assertEquals("OpenAI", settings.selectedProvider)
            }
        }
    }

    @Test fun customProviderIsAddedThenDeleted() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            openSheet()
            // A search that matches nothing brings the add button at the list's end into view.
            ui.type(ui.text(R.string.connections_search), "zzz")
            ui.click(ui.text(R.string.btn_add_provider))
            ui.waitFor(ui.text(R.string.custom_provider_title))
            ui.type(ui.text(R.string.label_provider_name), "OpenAI")
            ui.type(ui.text(R.string.label_provider_url), "not a url")
            ui.click(ui.text(R.string.btn_add_provider), last = true)
            ui.waitFor(ui.text(R.string.custom_provider_name_builtin))
            ui.waitFor(ui.text(R.string.custom_provider_url_invalid))

            ui.type(ui.text(R.string.label_provider_name), "Homelab")
            ui.type(ui.text(R.string.label_provider_url), "http://127.0.0.1:8080/v1")
            ui.type(ui.text(R.string.label_provider_models), "llama-a, llama-b")
            ui.click(ui.text(R.string.btn_add_provider), last = true)
            // The key dialog opens for the new provider, showing its endpoint.
            ui.waitFor("http://127.0.0.1:8080/v1/")
            assertEquals(listOf("llama-a", "llama-b"), settings.customProviders.single().models)
            assertEquals("llama-a", Providers.defaultModel("Homelab", settings.customProviders))

            ui.click(ui.text(R.string.connections_delete_provider))
            ui.click(ui.text(R.string.connections_confirm_remove), last = true)
            compose.waitUntil(10_000) { settings.customProviders.isEmpty() }
        }
    }
}
