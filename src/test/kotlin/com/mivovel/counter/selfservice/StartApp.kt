package com.mivovel.counter.selfservice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View

import com.mivovel.counter.selfservice.splashScreen.ui.SplashScreenActivity
import com.mivovel.stub.QueueServer

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does, under Robolectric, against the queue server stand-in:
 * prints which screen is shown and writes a screenshot of it to target/screens/.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class StartApp {

    @Test
    fun start() {
        val server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
        try {
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            val next = shadowOf(splash).nextStartedActivity
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className)
                .asSubclass(android.app.Activity::class.java), next).setup().get()
            // let the language master arrive from the server, then draw
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idle()
            val root = screen.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 480, 800)
            val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/${screen.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen shown: ${screen.javaClass.simpleName}; screenshot: ${file.path}")
            println("Server calls: ${server.calls}")
        } finally {
            server.stop()
        }
    }
}
