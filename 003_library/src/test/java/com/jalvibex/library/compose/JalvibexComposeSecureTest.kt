package com.jalvibex.library.compose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.jalvibex.library.Jalvibex
import com.jalvibex.library.JalvibexCore
import com.jalvibex.library.RectEntry
import com.jalvibex.library.data.IssueSeverity
import com.jalvibex.stubs.StubServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.zip.ZipInputStream

/** The init provider installs the Compose extension (as the system creates it, before the app's launch); Jalvibex.launch starts the secure views manager, whose areas join the region that masks frames and screenshots. */
@RunWith(RobolectricTestRunner::class)
// Views are drawn, so the report's screenshot shows the composables.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JalvibexComposeSecureTest {

    @Test
    fun secureBoxBoundsAreAmongTheSecureAreas() {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000)
        // Frames run only as the clock is advanced (the SDK's frame monitor posts a frame from each frame).
        ShadowChoreographer.setPaused(true)
        StubServer().use { endpoint ->
            Robolectric.setupContentProvider(JalvibexComposeInitProvider::class.java)
            Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
            checkSecureBox(endpoint)
        }
    }

    private fun checkSecureBox(endpoint: StubServer) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val composeView = ComposeView(activity).apply {
            // The outer Box lets the secure box keep its own size (the view's root constraints are exact).
            setContent { Box(Modifier.fillMaxSize().background(ComposeColor.Green)) { Box(Modifier.padding(10.dp).size(40.dp).background(ComposeColor.Red).jalvibexSecure()) } }
        }
        activity.setContentView(composeView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // The region that masks frames and screenshots (the screen capture asks the core's secure view manager for it).
        val now = System.currentTimeMillis()
        val metrics = activity.resources.displayMetrics
        val region = JalvibexCore.getInstance().secureViewManager.getSecureRegion(now - 150, now, 0, false, Size(metrics.widthPixels, metrics.heightPixels))
        val rects = region.entries.map { (it as RectEntry).coordinates as Rect }

        val at = IntArray(2).also { composeView.getLocationOnScreen(it) }
        val px = activity.resources.displayMetrics.density
        val box = Rect(at[0] + (10 * px).toInt(), at[1] + (10 * px).toInt(), at[0] + (50 * px).toInt(), at[1] + (50 * px).toInt())
        assertTrue("$box not in $rects", rects.contains(box))

        // The report's screenshot: the red secure box is masked, the green beside it is not.
        val shot = uploadedScreenshot(endpoint)
        val inside = shot.getPixel(box.centerX(), box.centerY())
        val beside = shot.getPixel(box.right + (20 * px).toInt(), box.centerY())
        assertTrue(Integer.toHexString(beside), Color.green(beside) > 200 && Color.red(beside) < 50)
        assertTrue(Integer.toHexString(inside), Color.red(inside) < 50 && Color.green(inside) < 50)
    }

    /** Uploads a report and decodes the screenshot of the bundle that reaches the stub server. */
    private fun uploadedScreenshot(endpoint: StubServer): Bitmap {
        Jalvibex.upload("compose", "secure box", IssueSeverity.VeryLow)
        val end = System.currentTimeMillis() + 20000
        while (endpoint.requests("PUT", "/bundles/").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        val bundle = endpoint.requests("PUT", "/bundles/").firstOrNull() ?: throw AssertionError(endpoint.describe())
        ZipInputStream(ByteArrayInputStream(bundle.body)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: throw AssertionError("no screenshot in " + bundle.zipEntries().keys)
                if (entry.name == "screenshot.webp") return zip.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        }
    }
}
