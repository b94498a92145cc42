package com.jalreno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the chat-server stand-in (-Dstub.port, -Dstub.tokenSeconds,
 * -Dstub.admins), points the app's Server setting at it, starts MainActivity through its real
 * onCreate and saves what it shows as a PNG (-Dstart.png, default target/jalreno-start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test fun startsOnTheStandInAndShowsSignIn() {
        val admins = System.getProperty("stub.admins", "").split(',').toSet()
        val (server, url) = startStandIn(Integer.getInteger("stub.tokenSeconds", 900).toLong(), admins, Integer.getInteger("stub.port", 0))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File(System.getProperty("start.png", "target/jalreno-start.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("JalreNo started against the stand-in at $url; screenshot saved to $png")
        // The brand logo's green disc is drawn: the sign-in screen is on screen.
        assertTrue((0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { x -> bitmap.getPixel(x, y) == WhatsGreen.toArgb() } })
        server.stop()
    }
}
