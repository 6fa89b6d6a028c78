/*
 * Shared steps for the settings-screen tests (issue 7): find, wait for and click nodes by their
 * text, type into a field by its label, answer a system document picker with a file, and read the
 * clipboard, so each test reads as the user's path through the screens.
 */
package com.sollarix.ai

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal class SettingsUi(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first (or, for a dialog's button that repeats a screen text, the last) node with [text]. */
    fun node(text: String, last: Boolean = false, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        val all = compose.onAllNodes(hasText(text, substring))
        return (if (last) all.onLast() else all.onFirst()).also { n -> runCatching { n.performScrollTo() } }
    }

    fun click(text: String, last: Boolean = false) {
        node(text, last).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        node(label, last = true).performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Waits for the document picker [activity] started, then picks [file] in it (as a content Uri). */
    fun pick(activity: Activity, file: File) {
        val shadow = shadowOf(activity)
        compose.waitUntil(10_000) { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        val uri = Uri.parse("content://documents.test/${file.name}")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    fun clipboard(): String =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
}
