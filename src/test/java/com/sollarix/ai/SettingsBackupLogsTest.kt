/*
 * Issue 7's data jobs through the screens: the backup sheet (choices, password-protected export to
 * a document, a wrong password refused, restore of chats, settings and keys, Restart), the
 * diagnostics screen (its values, Copy diagnostics, backup and restore from there) and its logs
 * card (a crash recorded redacted, export as zip, clear).
 */
package com.sollarix.ai

import android.app.Activity
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import java.io.File
import java.util.zip.ZipFile

/**
 * Drives SettingsActivity and DebugActivity through SettingsUi. settings and store share the app's
 * storage with those screens, so tests change and read state directly around the taps.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsBackupLogsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = SettingsUi(compose)
    private val settings = SettingsManager(ui.app)
    private val store = ConversationStore(ui.app)
    /**
     * A single file serves as the export target and then as the restore source, so each restore
     * reads the backup that was just written.
     */
    private val file = File(ui.app.cacheDir, "picked.bin")

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * onActivity runs the block on the main thread and returns after it, so found is set by the
     * time it is read.
     */
    private fun ActivityScenario<*>.activity(): Activity {
        var found: Activity? = null
        onActivity { found = it }
        return found!!
    }

    /** Enters [password] (twice when exporting) in the password dialog and confirms with [button]. */
    private fun password(password: String, button: Int, exporting: Boolean) {
        ui.type(ui.text(R.string.backup_password_title), password)
        if (exporting) ui.type(ui.text(R.string.backup_password_confirm), password)
        ui.click(ui.text(button), last = true)
    }

    @Test fun backupSheetExportsAndRestores() {
        store.saveConversation(Conversation("trip", "Trip", messages = listOf(Message(role = "user", content = "Plan a trip"))))
        settings.temperature = 1.1f
        assertTrue(settings.setApiKey("OpenAI", "sk-backup-1234567890"))
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            val activity = scenario.activity()
            ui.click(ui.text(R.string.settings_backup_title))
            // After this click the include-images choice is off, so this export leaves images out.
            ui.click(ui.text(R.string.backup_include_images))
            assertFalse(settings.backupIncludeImages)
            ui.click(ui.text(R.string.backup_export_button))
            // Answers the document picker with file.
            ui.pick(activity, file)
            password("correct horse", R.string.backup_export_button, exporting = true)
            ui.waitFor(ui.text(R.string.backup_export_ok))
            // A written backup begins with the 12-byte header "AICHATBACKUP".
            assertTrue(String(file.readBytes().copyOf(12)) == "AICHATBACKUP")

            // Chats, temperature and the key are all changed, so the restore that follows is
            // observable.
            store.deleteAll(); settings.temperature = 0.2f; settings.setApiKey("OpenAI", null)
            ui.click(ui.text(R.string.backup_restore_button))
            ui.pick(activity, file)
            password("wrong horse", R.string.backup_restore_button, exporting = false)
            ui.waitFor(ui.text(R.string.backup_import_failed))
            // A wrong password is refused without touching settings; the temperature stays at 0.2.
            assertEquals(0.2f, settings.temperature)

            ui.click(ui.text(R.string.backup_restore_button))
            ui.pick(activity, file)
            password("correct horse", R.string.backup_restore_button, exporting = false)
            ui.waitFor(ui.text(R.string.backup_import_ok))
            assertEquals("Plan a trip", store.loadConversation("trip")!!.messages.single().content)
            assertEquals(1.1f, settings.temperature)
            assertEquals("sk-backup-1234567890", settings.getApiKey("OpenAI"))

            // Restart launches MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so the old screens do
            // not stay under it.
            ui.click(ui.text(R.string.backup_restart))
            val restart = shadowOf(ui.app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
    }

    @Test fun diagnosticsShowCopyBackupAndRestore() {
        settings.selectedProvider = "Groq"
        settings.selectedModel = "llama-test"
        settings.streamingEnabled = false
        settings.customInstructions = "Be brief"
        ActivityScenario.launch(SettingsActivity::class.java).use {
            ui.click(ui.text(R.string.settings_debug))
        }
        // Robolectric records the started intent but does not run it. The test relaunches
        // DebugActivity with that same intent.
        val opened = shadowOf(ui.app).nextStartedActivity
        assertEquals(DebugActivity::class.java.name, opened.component?.className)
        ActivityScenario.launch<DebugActivity>(opened).use { scenario ->
            ui.waitFor("Groq"); ui.waitFor("llama-test"); ui.waitFor("off")
            ui.click("Copy diagnostics")
            assertTrue(ui.clipboard().contains("Provider: Groq\nModel: llama-test\n"))

            val activity = scenario.activity()
            ui.click(ui.text(R.string.backup_export_button))
            ui.pick(activity, file)
            password("diagnostics1", R.string.backup_export_button, exporting = true)
            ui.waitFor(ui.text(R.string.backup_export_ok))
            // Changed after the export, so that "Be brief" can only come back through the restore.
            settings.customInstructions = "Be verbose"
            ui.click(ui.text(R.string.backup_restore_button))
            ui.pick(activity, file)
            password("diagnostics1", R.string.backup_restore_button, exporting = false)
            ui.waitFor(ui.text(R.string.backup_import_ok))
            assertEquals("Be brief", settings.customInstructions)
        }
    }

    @Test fun logsCardRecordsCrashExportsAndClears() {
        // A crash reaches the hook the Application installed; its secret must not reach the log.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom api_key=sk-secret123456"))
        ActivityScenario.launch(DebugActivity::class.java).use { scenario ->
            // logcat is a device program: absent here, capture reports itself unavailable.
            ui.waitFor(ui.text(R.string.app_logger_unavailable))
            ui.click(ui.text(R.string.app_logger_refresh))
            val files = AppLogger.stats(ui.app).files
            assertTrue(files > 0)
            // The stats text is built with the file count and an empty second argument, then
            // matched as a substring.
            ui.waitFor(ui.text(R.string.app_logger_stats, files, ""), substring = true)

            ui.click(ui.text(R.string.app_logger_export))
            ui.pick(scenario.activity(), file)
            ui.waitFor(ui.text(R.string.app_logger_export_ok))
            val logs = ZipFile(file).use { zip ->
                zip.entries().toList().onEach { assertTrue(it.name.startsWith("app-")) }
                    .joinToString("") { zip.getInputStream(it).reader().readText() }
            }
            assertTrue(logs.contains("CRASH") && logs.contains("boom api_key=[REDACTED]"))
            assertFalse(logs.contains("sk-secret123456"))

            val logDir = File(ui.app.filesDir, AppLogger.DIRECTORY)
            // The log files are captured before clearing; none of them may still exist afterwards.
            val before = logDir.listFiles()!!.toList()
            ui.click(ui.text(R.string.app_logger_clear))
            ui.waitFor(ui.text(R.string.app_logger_clear_confirm))
            // The confirm dialog repeats the Clear label, so the last match is the dialog's
            // button.
            ui.click(ui.text(R.string.app_logger_clear), last = true)
            ui.waitFor(ui.text(R.string.app_logger_cleared))
            assertTrue(before.none { it.exists() })
        }
    }
}
