/*
 * Drives the app without a device. start turns system properties into an intent and a call list.
 * run takes the activity through its lifecycle, replays the calls, idles in real time, and renders
 * the decor view to a PNG. It then repeats for each activity the calls opened. send posts one call
 * on the engine's messenger and pumps the main looper until a reply arrives, since handlers such
 * as discovery reply from a posted task.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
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
 * Whole-number extras go as Int, others as String. On MainActivity, -Dcalls sends channel calls
 * as the Dart side would, split by ';', each `[channel#]method [key=value ...]` (the app's own
 * channel when none is named), and prints each result. An activity that a call opens is started
 * and handled in turn the same way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLiveSurfaceView::class])
class AppStart {
    @Test
    fun start() {
        // The leading + adds these qualifiers to the current configuration instead of replacing
        // it.
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val name = System.getProperty("activity", "PcControlActivity")
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent().setClassName(context, "${context.packageName}.$name")
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            // A value that parses as a whole number goes in as Int, so port=7755 becomes 7755,
            // while 1.5 or a token stays a String.
            value.toIntOrNull()?.let { number -> intent.putExtra(key, number) } ?: intent.putExtra(key, value)
        }
        // Fractional seconds work: 0.5 becomes 500 ms below.
        val seconds = System.getProperty("seconds", "5").toDouble()
        val calls = System.getProperty("calls").orEmpty().split(';').filter { it.isNotBlank() }
        run(intent, (seconds * 1000).toLong(), calls)
    }

    private fun run(intent: Intent, millis: Long, calls: List<String> = emptyList()) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup takes the activity through create, start and resume and makes it visible before
        // any call is sent.
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        val opened = mutableListOf<Intent>()
        for (call in calls) {
            // Calls are sent only through a FlutterActivity's engine, so they are meant for
            // MainActivity.
            send(activity as FlutterActivity, call)
            // nextStartedActivity removes each intent as it is read, until it returns null, so
            // every opened activity is collected once.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { opened += it }
        }
        // Idling in real time gives connect threads and video time to run before the window is
        // captured.
        idleRealTime(millis)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/${type.simpleName}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START: ${type.simpleName} window saved to $file")
        // The activity is torn down before the opened ones run, so only one is alive at a time;
        // those run with no calls of their own.
        controller.pause().stop().destroy()
        opened.forEach { run(it, millis) }
    }

    private fun send(activity: FlutterActivity, line: String) {
        val words = line.trim().split(' ')
        // Without a '#' the app channel is used, so "discover port=7755" goes to
        // MainActivity.CHANNEL as method discover with port 7755.
        val (channel, method) = words[0].split('#', limit = 2).let { if (it.size == 2) it else listOf(MainActivity.CHANNEL, it[0]) }
        val arguments = words.drop(1).filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to (value.toIntOrNull() ?: value)
        }
        var answer: String? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            // Each reply kind is recorded as text in answer, which the wait loop below polls.
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // The wait is capped at ten seconds, after which "no answer" is printed.
        val end = System.nanoTime() + 10_000_000_000
        // The looper must be pumped, since replies such as discovery's are posted to the main
        // thread.
        while (answer == null && System.nanoTime() < end) idleRealTime(10)
        println("CALL $channel $method $arguments -> ${answer ?: "no answer"}")
    }

    companion object {
        /** Runs the main looper's due tasks while real time passes, so threads and sockets work. */
        fun idleRealTime(millis: Long) {
            val end = System.nanoTime() + millis * 1_000_000
            while (System.nanoTime() < end) {
                // The sleep lets other threads make progress in real time.
                Thread.sleep(10)
                // idleFor then advances the paused looper clock by the same 10 ms and runs
                // whatever came due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }
    }
}
