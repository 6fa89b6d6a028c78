/*
 * The README's start command (not a test: surefire runs it only when named with -Dtest=LaunchApp).
 * Starts the app as the launcher does, under Robolectric with the device stand-ins it needs (the
 * Android Keystore stand-in), follows MainActivity's hand-over to the screen it opens and saves that
 * screen as target/start-screen.png.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollarix.ai.SettingsManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The default "dynamic" theme reads material3's mc3_light_scheme style; this build packages
        // only the libraries' res/values (Debian's aapt knows no android:color/system_* of API 34),
        // where that style maps every colour to black, so the screen would draw black on black.
        // Start with the app's light palette instead (the theme does not count towards setup).
        SettingsManager(app).themeMode = "light"
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(Activity::class.java.classLoader!!
            .loadClass(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        // MainActivity either shows the chat or hands over to the screen it started (setup).
        val next = shadowOf(main).nextStartedActivity
        val scenario = next?.let { ActivityScenario.launch<Activity>(it) }
        compose.waitForIdle()
        val out = File("target/start-screen.png")
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${next?.component?.className ?: launch.component!!.className}; screen saved to ${out.absolutePath}")
        scenario?.close()
    }
}
