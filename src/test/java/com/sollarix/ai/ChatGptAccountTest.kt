/*
 * Issue 8's jobs through the app as the user meets them: the ChatGPT card in setup and in the
 * API-keys sheet against stubs.ChatGptStandIn on the real hosts (the tests' hosts file maps them to
 * 127.0.0.1). The test plays the browser: it follows the authorize URL the app hands out, lets the
 * redirect reach the app's loopback callback and opens the return link from the reply page.
 */
package com.sollarix.ai

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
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
import stubs.AndroidKeyStoreStandIn
import stubs.ChatGptStandIn
import stubs.SecureDnsStandIn

@RunWith(RobolectricTestRunner::class)
class ChatGptAccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val started = mutableListOf<Intent>()

    private fun text(id: Int) = app.getString(id)
    private fun shown(text: String) = compose.onAllNodes(SemanticsMatcher("text $text") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, ms: Long = 15_000) = until(ms) { shown(text) }
    // compose.waitUntil with the main looper run on each check, and the card's state in a timeout.
    private fun until(ms: Long = 15_000, condition: () -> Boolean) = try {
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError(ChatGptAuth.get(app).let { "error=${it.error.value} busy=${it.busy.value} started=$started" }, e)
    }
    private fun click(text: String, index: Int = 0) {
        waitFor(text)
        // The action itself, as a tap would not reach a button scrolled out of the window.
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick)
    }
    // Waits for an activity start the app asked for, keeping the others for later calls.
    private fun waitStarted(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        until {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
            found = started.firstOrNull(match)?.also { started.remove(it) }
            found != null
        }
        return found!!
    }

    // The browser's part: open the authorize URL as [user], follow the redirect to the app's loopback
    // callback, then open the page's return link. Returns the screen the app brings back.
    private fun browse(user: String): Intent {
        val view = waitStarted { it.action == Intent.ACTION_VIEW && it.dataString.orEmpty().startsWith("https://auth.openai.com/") }
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val url = view.dataString + "&user=" + URLEncoder.encode(user, "UTF-8")
        val callback = http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
        val page = http.newCall(Request.Builder().url(callback).build()).execute().use { it.body!!.string() }
        val ticket = Regex("intent://auth-return\\?ticket=([^#]+)#Intent;scheme=aichat;package=${app.packageName};end").find(page)!!.groupValues[1]
        Robolectric.buildActivity(ChatGptReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("aichat://auth-return?ticket=$ticket"))).setup()
        return waitStarted { it.component?.className in setOf(SetupActivity::class.java.name, SettingsActivity::class.java.name) }
    }

    private fun openKeysSheet(): ActivityScenario<SettingsActivity> = ActivityScenario.launch(SettingsActivity::class.java).also {
        click(text(R.string.settings_api_keys_title))
    }

    // Signs [user] in from an API-keys sheet, as a first or an added account.
    private fun addAccount(user: String, first: Boolean) {
        click(text(if (first) R.string.chatgpt_continue else R.string.chatgpt_add_account))
        assertEquals(SettingsActivity::class.java.name, browse(user).component?.className)
        waitFor(user)
        until { !ChatGptAuth.get(app).busy.value }
    }

    private fun activeEmail() = ChatGptAuth.get(app).let { auth -> auth.profiles.single { it.clientId == auth.activeClientId }.email }

    private lateinit var service: ChatGptStandIn

    @Before fun freshAccountStore() {
        AndroidKeyStoreStandIn.install()
        resetAuth()
        service = ChatGptStandIn()
    }

    @After fun dropAuth() {
        resetAuth()
        service.close()
    }

    // ChatGptAuth is a process singleton holding an Application; each test gets a new one.
    private fun resetAuth() {
        ChatGptAuth::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)?.let { (it as ChatGptAuth).cancelSignIn() }
        ChatGptAuth::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test fun signInFromSetupMakesChatGptTheProvider() {
        service.addUser("ann@example.com")
        ActivityScenario.launch(SetupActivity::class.java).use {
            click(text(R.string.chatgpt_continue))
            assertEquals(SetupActivity::class.java.name, browse("ann@example.com").component?.className)
            // The card's onClick ends setup once ChatGPT is the active, usable provider.
            waitStarted { it.component?.className == MainActivity::class.java.name }
            val settings = SettingsManager(app)
            assertEquals("ChatGPT", settings.selectedProvider)
            assertEquals("gpt-5", settings.selectedModel)
            assertEquals(listOf("gpt-5", "gpt-5-mini"), ChatGptAuth.get(app).cachedModels().map { it.id })
            waitFor("ann@example.com"); waitFor(text(R.string.chatgpt_connected))
        }
    }

    @Test fun chatStreamsThroughTheAccountAndRunsAskedTool() {
        service.addUser("cat@example.com")
        ActivityScenario.launch(SetupActivity::class.java).use {
            click(text(R.string.chatgpt_continue)); browse("cat@example.com")
            waitStarted { it.component?.className == MainActivity::class.java.name }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: ChatViewModel
            scenario.onActivity { vm = ViewModelProvider(it, ChatViewModelFactory(app, SettingsManager(app))).get(ChatViewModel::class.java) }
            vm.send("Hello stand-in")
            until { !vm.isLoading && vm.messages.lastOrNull()?.content == "gpt-5 heard: Hello stand-in" }
            vm.send("What time is it? Use the time tool")
            until(20_000) { !vm.isLoading && vm.messages.last().content.startsWith("Tool result:") }
            assertTrue(vm.messages.any { message -> message.tools.orEmpty().any { it.name == "time" } })
            // The tool's output went back to the Responses stand-in with the call's id.
            val input = service.responseRequests.last().getAsJsonArray("input").map { it.asJsonObject }
            assertTrue(input.any { it["type"]?.asString == "function_call_output" })
        }
    }

    @Test fun secondAccountIsAddedAndAccountsSwitch() {
        service.addUser("dan@example.com"); service.addUser("eve@example.com")
        openKeysSheet().use {
            addAccount("dan@example.com", first = true)
            addAccount("eve@example.com", first = false)
            assertEquals("eve@example.com", activeEmail())
            click(text(R.string.chatgpt_use_account))
            until { activeEmail() == "dan@example.com" && !ChatGptAuth.get(app).busy.value }
            assertEquals("ChatGPT", SettingsManager(app).selectedProvider)
            assertEquals(2, ChatGptAuth.get(app).profiles.count { it.connected })
        }
    }

    @Test fun signOutRevokesAndReportsAnUnconfirmedRevocation() {
        service.addUser("fay@example.com")
        openKeysSheet().use {
            addAccount("fay@example.com", first = true)
            val revokedBefore = service.revoked.size
            click(text(R.string.chatgpt_sign_out))
            waitFor(text(R.string.chatgpt_signed_out))
            until { !ChatGptAuth.get(app).busy.value }
            until { service.revoked.size == revokedBefore + 1 }
            assertFalse(shown(text(R.string.chatgpt_revoke_unconfirmed)))
            // Signed in again, then signed out while the service cannot revoke.
            click(text(R.string.chatgpt_reconnect))
            browse("fay@example.com")
            waitFor(text(R.string.chatgpt_sign_out))
            until { !ChatGptAuth.get(app).busy.value }
            service.revocationDown = true
            try {
                click(text(R.string.chatgpt_sign_out))
                waitFor(text(R.string.chatgpt_revoke_unconfirmed))
                assertFalse(ChatGptAuth.get(app).profiles.single().connected)
            } finally {
                service.revocationDown = false
            }
        }
    }

    @Test fun accountWithoutPlanIsSavedButNotActivated() {
        service.addUser("gus@example.com", plan = false)
        ActivityScenario.launch(SetupActivity::class.java).use {
            click(text(R.string.chatgpt_continue))
            browse("gus@example.com")
            waitFor("gus@example.com"); waitFor(text(R.string.chatgpt_plan_permission))
            until { !ChatGptAuth.get(app).busy.value }
            assertTrue(shown(text(R.string.chatgpt_manage_access)))
            assertEquals(null, ChatGptAuth.get(app).activeClientId)
            assertTrue(SettingsManager(app).selectedProvider != "ChatGPT")
        }
    }

    @Test fun secureDnsResolvesThroughTheDohServiceWhenSystemLookupFails() {
        val hosts = File(System.getProperty("jdk.net.hosts.file"))
        val original = hosts.readText()
        SecureDnsStandIn().use { doh ->
            System.setProperty("com.sollarix.ai.secureDnsServer", doh.address)
            // The system lookup now fails for the two ChatGPT hosts.
            hosts.writeText(original.lines().joinToString("\n") { line ->
                line.split(Regex("\\s+")).filterNot { it == "auth.openai.com" || it == "api.openai.com" }.joinToString(" ")
            })
            try {
                ActivityScenario.launch(SetupActivity::class.java).use {
                    val dnsError = app.getString(R.string.chatgpt_dns_error, "auth.openai.com")
                    click(text(R.string.chatgpt_continue))
                    waitFor(dnsError)
                    assertTrue(doh.queries.isEmpty())
                    click(text(R.string.chatgpt_secure_dns))
                    click(text(R.string.chatgpt_continue))
                    until(10_000) { "auth.openai.com 1" in doh.queries }
                    // The name resolved, so whatever the address answers, the DNS error is gone.
                    until(40_000) { !ChatGptAuth.get(app).busy.value }
                    assertFalse(shown(dnsError))
                    assertFalse(ChatGptAuth.get(app).networkProblem.value)
                }
            } finally {
                hosts.writeText(original)
                System.clearProperty("com.sollarix.ai.secureDnsServer")
            }
        }
    }

}
