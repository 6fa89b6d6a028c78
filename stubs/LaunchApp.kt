/*
 * The README's start command (not a test: surefire runs it only when named with -Dtest=LaunchApp).
 * DIAGNOSTIC VERSION (temporary).
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    private fun save(name: String, b: Bitmap) {
        File("target/diag-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colours = HashMap<Int, Int>()
        for (y in 0 until b.height step 2) for (x in 0 until b.width step 2) colours.merge(b.getPixel(x, y), 1, Int::plus)
        println("DIAG $name ${b.width}x${b.height} config=${b.config} distinct=${colours.size} top=" +
            colours.entries.sortedByDescending { it.value }.take(4).joinToString { "%08x:%d".format(it.key, it.value) })
    }

    private fun probe(tag: String, c: () -> Unit) = try { c() } catch (t: Throwable) { println("DIAG $tag FAILED $t"); t.printStackTrace(System.out) }

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        println("DIAG prop before=" + System.getProperty("robolectric.pixelCopyRenderMode") + " graphicsMode=" + System.getProperty("robolectric.graphicsMode"))
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(Activity::class.java.classLoader!!
            .loadClass(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        println("DIAG main finishing=${main.isFinishing} decor=${main.window.decorView.width}x${main.window.decorView.height}")
        val next = shadowOf(main).nextStartedActivity
        val scenario = next?.let { ActivityScenario.launch<Activity>(it) }
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        probe("roots") { println("DIAG roots=" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().size) }
        scenario?.onActivity { a ->
            val d = a.window.decorView
            println("DIAG setup decor=${d.width}x${d.height} hw=${d.isHardwareAccelerated} bg=${d.background} winAttrsFlags=${Integer.toHexString(a.window.attributes.flags)} content=${(d as android.view.ViewGroup).getChildAt(0)}")
            probe("soft") {
                val b = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888); d.draw(Canvas(b)); save("soft", b)
            }
        }
        probe("root-hw") { save("root-hw", compose.onRoot().captureToImage().asAndroidBitmap()) }
        probe("node-hw") { save("node-hw", compose.onNodeWithText("API Key").captureToImage().asAndroidBitmap()) }
        System.setProperty("robolectric.pixelCopyRenderMode", "software")
        probe("root-sw") { save("root-sw", compose.onRoot().captureToImage().asAndroidBitmap()) }
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        scenario?.close()
        main.finish()
        // A fresh launch of the setup screen alone, without MainActivity before it.
        probe("fresh") {
            ActivityScenario.launch<Activity>(next!!).use {
                compose.waitForIdle()
                save("fresh-hw", compose.onRoot().captureToImage().asAndroidBitmap())
            }
        }
    }
}
