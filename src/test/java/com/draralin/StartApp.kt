package com.draralin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.draralin.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command's launcher (README "Start"), the host's part and no more: the backend
 * replacement on localhost with the settings that point the app at it, SoLoader in test mode and
 * the rest of the host's part (AppTestRunner), SplashActivity under Robolectric; prints which activity shows and saves a
 * screenshot to target/start.png. Run with `mvn -B test -Dtest=StartApp`; the suite leaves it out.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = AppTestRunner.startHost()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val shown = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        // Two seconds of looper time let delayed posts run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        println("Showing: ${shown.javaClass.name}")
        val decor = shown.window.decorView
        // The size comes from the decor view's layout: 360x640 dp at xhdpi (2x) gives 720x1280 px.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory the test runs in.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
