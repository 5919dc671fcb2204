package com.valnotix.touchbridge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command, not a test: the normal test run leaves it out. It starts an activity as
 * Android would, with extras from the command line, idles the main looper in real time for the
 * given seconds, then saves a PNG of the window and prints its path:
 *   mvn -q test -Dtest=AppStart -Dactivity=PcControlActivity \
 *     -Dextras='host=127.0.0.1;port=7755;token=...' -Dseconds=5 [-Dqualifiers=land]
 * Whole-number extras go as Int, others as String.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLiveSurfaceView::class])
class AppStart {
    @Test
    fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val name = System.getProperty("activity", "PcControlActivity")
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent().setClassName(context, "${context.packageName}.$name")
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            value.toIntOrNull()?.let { number -> intent.putExtra(key, number) } ?: intent.putExtra(key, value)
        }
        val seconds = System.getProperty("seconds", "5").toDouble()
        run(intent, (seconds * 1000).toLong())
    }

    private fun run(intent: Intent, millis: Long) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        idleRealTime(millis)
        val activity = controller.get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/${type.simpleName}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START: ${type.simpleName} window saved to $file")
        controller.pause().stop().destroy()
    }

    companion object {
        /** Runs the main looper's due tasks while real time passes, so threads and sockets work. */
        fun idleRealTime(millis: Long) {
            val end = System.nanoTime() + millis * 1_000_000
            while (System.nanoTime() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }
    }
}
