/*
 * Issue 9's jobs through the app as the user meets them, against stubs.UpdateMirrorStub on the real
 * feed host: MainActivity's background check and its notification, the updates screen's states and
 * channels, and the APK download (progress, cancel, retry, SHA-256 mismatch) up to the installer.
 */
package com.sollarix.ai

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateMirrorStub
import java.io.File

/**
 * Tests the update feature against one UpdateMirrorStub shared by the whole class: start opens it
 * before any test and stop closes it after all of them. Each test sets what the mirror publishes
 * on the release and debug channels. publishNothing first resets those channels and the download
 * failure counter, so no test sees another test's feed. Activities launch through ActivityScenario
 * and their compose content is driven by text. Started intents are read from the application's
 * shadow to check which screen or system page opened.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One version code above this build, so the feed offers it as an update. The tests derive the
     * other feed states from it with copy.
     */
    private val newer = UpdateMirrorStub.Build(BuildConfig.VERSION_CODE + 1, "9.9.9")

    private fun text(id: Int) = app.getString(id)
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits up to 10 seconds for the text and scrolls to it before clicking. onNodeWithText then
     * requires exactly one node with that text.
     */
    private fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Drains the started-activity list and returns its last entry; last() throws if nothing was
     * started.
     */
    private fun lastStarted() = generateSequence { shadowOf(app).nextStartedActivity }.last()

    @Before fun publishNothing() {
        // failNextDownloads is set to 0, so downloads succeed unless a test asks otherwise.
        mirror.release = null; mirror.debug = null; mirror.failNextDownloads.set(0)
    }

    @Test fun backgroundCheckNotifiesOnceAndOpensUpdates() {
        mirror.release = newer
        SettingsManager(app).selectedProvider = "OpenRouter"
        // Granted so the background check may post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for the background check's notification before the scenario closes.
            compose.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        }
        // The feed fetch count after the first start, compared after a second launch.
        val hits = mirror.feedHits.get()
        // Within the 30-minute gap a second start fetches nothing.
        ActivityScenario.launch(MainActivity::class.java).use { Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(hits, mirror.feedHits.get())
        // single() confirms there is still one notification after both starts.
        val notification = notifications.allNotifications.single()
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("9.9.9"))
        // Sends the notification's PendingIntent as a tap would. Idling the looper then lets the
        // start land in the recorded list.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = lastStarted()
        assertEquals(UpdateActivity::class.java.name, opened.component?.className)
        ActivityScenario.launch<UpdateActivity>(opened).use { waitFor(text(R.string.updates_available_title)) }
    }

    @Test fun screenShowsFeedStatesAndDebugChannel() {
        mirror.release = newer
        ActivityScenario.launch(UpdateActivity::class.java).use {
            // The screen reads the feed when it opens.
            waitFor(text(R.string.updates_available_title)); waitFor("9.9.9")
            mirror.release = newer.copy(required = true)
            // Each copy changes one field, and Check again re-reads the feed. Required shows the
            // required title, the same version code as this build shows current, and one below
            // shows ahead.
            click(text(R.string.btn_check_again)); waitFor(text(R.string.updates_required_title))
            mirror.release = newer.copy(versionCode = BuildConfig.VERSION_CODE)
            click(text(R.string.btn_check_again)); waitFor(text(R.string.updates_current_title))
            mirror.release = newer.copy(versionCode = BuildConfig.VERSION_CODE - 1)
            click(text(R.string.btn_check_again)); waitFor(text(R.string.updates_ahead_title))
            // Nothing published on debug: its feed answers 404.
            click(text(R.string.update_channel_debug)); waitFor(text(R.string.updates_unpublished_title))
            // The chosen channel is saved in settings.
            assertEquals("debug", SettingsManager(app).updateChannel)
            mirror.debug = newer.copy(versionName = "10.0-beta")
            click(text(R.string.btn_check_again)); waitFor("10.0-beta")
        }
    }

    @Test fun downloadCancelRetryVerifyAndInstall() {
        // badSha makes the served file fail the SHA-256 check, so the download ends in the error
        // state.
        mirror.release = newer.copy(badSha = true)
        ActivityScenario.launch(UpdateActivity::class.java).use { scenario ->
            click(text(R.string.btn_download_update)); waitFor(text(R.string.updates_download_error))
            // A failed check leaves no file in cache/updates.
            assertTrue(File(app.cacheDir, "updates").listFiles().isNullOrEmpty())
            // A paced APK with the right hash: progress shows, Cancel goes back to Download.
            mirror.release = newer.copy(chunkDelayMs = 300)
            // Check again re-reads the feed, so the paced build replaces the bad one before
            // downloading.
            click(text(R.string.btn_check_again)); click(text(R.string.btn_download_update))
            compose.waitUntil(10_000) {
                // Waits for any progress bar whose value is above zero, showing the download is
                // under way.
                compose.onAllNodes(SemanticsMatcher("progress") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }).fetchSemanticsNodes().isNotEmpty()
            }
            click(text(android.R.string.cancel)); waitFor(text(R.string.btn_download_update))
            // One download fails, the retry button appears, and the second attempt succeeds.
            mirror.failNextDownloads.set(1)
            mirror.release = newer
            click(text(R.string.btn_download_update)); click(text(R.string.updates_retry_download))
            // Shown once the downloaded file's hash has matched the feed.
            waitFor(text(R.string.updates_download_verified))
            // Installs not allowed yet: the button opens the unknown-sources settings page.
            click(text(R.string.updates_allow_install))
            val settings = lastStarted()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            // The settings page is opened for this package.
            assertEquals("package:${app.packageName}", settings.dataString)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Installs are allowed, then the activity is cycled through STARTED back to RESUMED,
            // so the screen can see the change when it resumes.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            click(text(R.string.btn_install_update))
            val install = lastStarted()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.sollarix.ai.fileprovider", install.data?.authority)
            // The installer intent views the APK through the app's file provider and grants read
            // access to its content URI.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    companion object {
        /**
         * One mirror for the whole class; it stays unset until start runs.
         */
        private lateinit var mirror: UpdateMirrorStub
        @BeforeClass @JvmStatic fun start() { mirror = UpdateMirrorStub() }
        @AfterClass @JvmStatic fun stop() = mirror.close()
    }
}
