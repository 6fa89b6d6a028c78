/*
 * Issue 7's settings-screen jobs as a user meets them in SettingsActivity: memories (copy and
 * clear with confirmation), appearance (theme and bubble style, seen in the preview and in the
 * screen itself) and About showing this build's version.
 */
package com.sollarix.ai

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = SettingsUi(compose)
    private val settings = SettingsManager(ui.app)

    @Test fun memoryCopiesAndClearsAfterConfirm() {
        settings.aiMemory = "Likes green tea"
        settings.agentMemory = "User project: garden"
        ActivityScenario.launch(SettingsActivity::class.java).use {
            ui.click(ui.text(R.string.btn_copy_memory))
            assertEquals("Likes green tea", ui.clipboard())
            ui.click(ui.text(R.string.btn_clear_memory))
            // Cancel keeps it; Clear in the dialog empties only that memory.
            ui.click(ui.text(R.string.btn_cancel))
            assertEquals("Likes green tea", settings.aiMemory)
            ui.click(ui.text(R.string.btn_clear_memory))
            ui.click(ui.text(R.string.btn_clear), last = true)
            assertEquals("", settings.aiMemory)
            assertEquals("User project: garden", settings.agentMemory)
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun appearanceThemeAndBubbleStyleApply() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            ui.click(ui.text(R.string.settings_appearance_title))
            ui.click(ui.text(R.string.theme_amoled))
            ui.click(ui.text(R.string.bubble_filled))
            assertEquals("amoled", settings.themeMode)
            assertEquals("filled", settings.bubbleStyle)
            // The preview's user bubble now has the filled style's colour: AMOLED's primary.
            val bubble = ui.node(ui.text(R.string.bubble_preview_user)).captureToImage().asAndroidBitmap()
            assertEquals(0xFFA8C7FA.toInt(), bubble.getPixel(1, 1))
            compose.waitForIdle()
        }
        // The screen itself follows: AMOLED's pure black background.
        ActivityScenario.launch(SettingsActivity::class.java).use {
            ui.waitFor(ui.text(R.string.settings_title))
            val screen = compose.onRoot().captureToImage().asAndroidBitmap()
            assertEquals(Color.BLACK, screen.getPixel(screen.width / 2, screen.height - 10))
        }
    }

    @Test fun aboutShowsThisBuild() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            ui.node("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", substring = true)
            ui.node(BuildConfig.BUILD_NUMBER, substring = true)
        }
    }
}
