/*
 * The rules issue 3's jobs rest on: keys are stored encrypted and a key the device keystore can
 * no longer open reads as stored but unusable; a key check maps the provider's answer to valid,
 * rejected or a network error; setup counts as complete after each way out of it.
 */
package com.sollarix.ai

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.ProviderStandIn
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsManager(app)

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun keysAreEncryptedAndAnUnreadableKeyIsReported() {
        val sealed = KeyStoreHelper.encrypt("sk-secret-1")!!
        assertTrue(sealed.startsWith("enc:v1:") && !sealed.contains("sk-secret"))
        assertNotEquals(sealed, KeyStoreHelper.encrypt("sk-secret-1"))
        assertEquals("sk-secret-1", KeyStoreHelper.decrypt(sealed))
        assertEquals(null, KeyStoreHelper.decrypt(sealed.dropLast(4) + "AAAA"))

        assertTrue(settings.setApiKey("OpenAI", "  sk-secret-1 "))
        assertEquals("sk-secret-1", SettingsManager(app).getApiKey("OpenAI"))
        // The device keystore loses its key: the entry stays, but it no longer opens.
        AndroidKeyStoreStandIn.clear()
        assertTrue(settings.hasStoredApiKey("OpenAI"))
        assertFalse(settings.hasApiKey("OpenAI"))
        assertEquals(null, settings.getApiKey("OpenAI"))
        assertTrue(settings.setApiKey("OpenAI", null))
        assertFalse(settings.hasStoredApiKey("OpenAI"))
    }

    @Test fun keyCheckMapsTheProviderAnswer() = runBlocking {
        ProviderStandIn().addKey("good-1").use { stand ->
            // A second base path on the same stand-in whose models endpoint is down.
            stand.route("/down/v1/models") { ex, _ -> stand.send(ex, 503, "text/plain", "down for ${ex.requestURI}") }
            val custom = listOf(
                Providers.Custom("Local", stand.baseUrl),
                Providers.Custom("Down", "http://127.0.0.1:${stand.port}/down/v1"),
            )
            assertEquals(Providers.KeyValidation.Valid, Providers.validateKey("Local", "good-1", custom))
            assertEquals(Providers.KeyValidation.InvalidKey, Providers.validateKey("Local", "bad-1", custom))
            val down = Providers.validateKey("Down", "good-1", custom) as Providers.KeyValidation.NetworkError
            assertEquals("HTTP 503", down.detail)
            val info = Providers.info("Local", custom)
            assertTrue(ApiKeyValidator.validate(info, "good-1"))
            assertFalse(ApiKeyValidator.validate(info, "bad-1"))
            Providers.verifyApiKey(app, "Local", "good-1", custom)
            assertTrue(runCatching { Providers.verifyApiKey(app, "Local", "bad-1", custom) }.isFailure)
        }
        // Nothing listens any more: the check fails instead of calling the key rejected.
        val closed = listOf(Providers.Custom("Gone", "http://127.0.0.1:9/v1"))
        assertTrue(Providers.validateKey("Gone", "good-1", closed) is Providers.KeyValidation.NetworkError)
        assertTrue(runCatching { ApiKeyValidator.validate(Providers.info("Gone", closed), "k") }.exceptionOrNull() is IOException)
    }

    @Test fun setupIsCompleteAfterEachWayOut() {
        assertFalse(settings.isSetupComplete())
        settings.selectedProvider = "ChatGPT"
        assertTrue(SettingsManager(app).isSetupComplete())
        app.getSharedPreferences("ai_chat_settings", 0).edit().clear().commit()
        assertFalse(settings.isSetupComplete())
        settings.setApiKey("Mistral", "m-key-1")
        assertTrue(settings.isSetupComplete())
    }
}
