/*
 * The app's start as the launcher makes it: with setup not complete, MainActivity hands over to
 * SetupActivity, whose screen shows the provider choices and the key field.
 */
package com.sollarix.ai

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherOpensSetupUntilSetupIsComplete() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)

        ActivityScenario.launch<SetupActivity>(Intent(next)).use {
            compose.onNodeWithText("API Key").assertExists()
            for (name in listOf("OpenAI", "Claude", "Gemini")) {
                compose.onAllNodesWithText(name, substring = true).fetchSemanticsNodes().isNotEmpty()
                    .let { assertEquals(name, true, it) }
            }
        }
    }
}
