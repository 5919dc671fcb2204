/*
 * Tests PcControlActivity and PcControlConnection against an in-process control server on a
 * loopback ServerSocket. serve() reads the length-prefixed access code and answers 1 or 0, then
 * queues each command it reads as a type byte, a little-endian u16 length and a payload. The tests
 * drive the activity's touchpad, text input and key events, and read the commands back through
 * next() and expect(), which pump the main looper while they wait. PcControlActivity is given the
 * server's port minus 2 and is expected to reach the server on the port 2 above the one it was
 * given. PcControlConnection is given the server's port itself. ShadowLiveSurfaceView gives the
 * desktop view a Surface.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLiveSurfaceView::class])
class PcControlActivityTest {
    private val token = "0123456789abcdef0123456789abcdef"
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    /**
     * Filled on the server thread and drained on the test thread, hence a blocking queue.
     */
    private val commands = LinkedBlockingQueue<Pair<Int, ByteArray>>()

    /** A control server of the test's own: checks the token, then queues each command. */
    private fun serve(accepted: String = token) = thread(isDaemon = true) {
        // runCatching ends the thread quietly on the end-of-stream or socket error that comes when
        // the client disconnects or close() shuts the server.
        runCatching {
            val socket = server.accept()
            val input = DataInputStream(socket.getInputStream())
            // The length is a little-endian u16: the low byte comes first.
            val offered = ByteArray(input.readUnsignedByte() or (input.readUnsignedByte() shl 8)).also(input::readFully)
            socket.getOutputStream().write(if (String(offered) == accepted) 1 else 0)
            while (true) {
                val type = input.readUnsignedByte()
                commands += type to ByteArray(input.readUnsignedByte() or (input.readUnsignedByte() shl 8)).also(input::readFully)
            }
        }
    }

    private val started = mutableListOf<ActivityController<PcControlActivity>>()

    @After
    fun close() {
        // Every activity a test started is run down to destroyed before the server closes, so none
        // outlives its test.
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun next(): Pair<Int, ByteArray> {
        // Pumps the main looper while waiting, so posted work that sends a command can run; take()
        // then returns at once.
        awaitOnMain("a command") { commands.isNotEmpty() }
        return commands.take()
    }

    private fun expect(type: Int, vararg payload: Int) {
        val (actualType, actual) = next()
        assertEquals(type, actualType)
        // The payload is given as ints so that values above 127, such as UTF-8 bytes, can be
        // written plainly; toByte() wraps them.
        assertArrayEquals(ByteArray(payload.size) { payload[it].toByte() }, actual)
    }

    private fun start(): Activity {
        val intent = PcControlActivity.intent(RuntimeEnvironment.getApplication(), "127.0.0.1", server.localPort - 2, token)
        return Robolectric.buildActivity(PcControlActivity::class.java, intent).setup().also(started::add).get()
    }

    private fun texts(activity: Activity) = all<TextView>(activity.window.decorView).map { it.text.toString() }

    private fun twoFingerTap(view: View) {
        val t = SystemClock.uptimeMillis()
        // Pointer ids 0 and 1, at (100, 100) and (150, 100).
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + 50 * it; y = 100f } }
        fun send(action: Int, count: Int) = view.dispatchTouchEvent(
            MotionEvent.obtain(t, t + 20, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        send(MotionEvent.ACTION_DOWN, 1)
        // The second pointer's index 1 is packed into the action's pointer-index bits.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        send(MotionEvent.ACTION_UP, 1)
    }

    @Test
    fun touchpadKeyboardAndKeysDriveThePc() {
        serve()
        val activity = start()
        // Either status prefix shows that the control connection is up.
        awaitOnMain("connected") { texts(activity).any { it.startsWith("Connected") || it.startsWith("видео") } }
        val pad = find<TouchpadView>(activity.window.decorView)!!

        // A drag of 60 by 30 gives one type 1 command with two little-endian i32 deltas, 60 and
        // 30.
        pad.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        pad.touch(MotionEvent.ACTION_MOVE, 160f, 130f)
        pad.touch(MotionEvent.ACTION_UP, 160f, 130f)
        val (type, motion) = next()
        assertEquals(1, type)
        assertEquals(listOf(60, 30), ByteBuffer.wrap(motion).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.int, it.int) })

        pad.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A one-finger tap is a type 2 click with payload 0, and a two-finger tap sends payload 1.
        pad.touch(MotionEvent.ACTION_UP, 100f, 100f)
        expect(2, 0)
        twoFingerTap(pad)
        expect(2, 1)

        pad.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // Holding still for 450 ms of main-looper time presses button 0 (type 6, down 1); lifting
        // the finger releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        expect(6, 0, 1)
        pad.touch(MotionEvent.ACTION_UP, 100f, 100f)
        expect(6, 0, 0)

        val keyboard = find<RemoteTextInput>(activity.window.decorView)!!
        // Committed text goes out as a type 4 command of UTF-8 bytes, two per Cyrillic letter.
        keyboard.onCreateInputConnection(EditorInfo())!!.commitText("Привет", 1)
        expect(4, *"Привет".encodeToByteArray().map { it.toInt() }.toIntArray())

        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // A hardware A key goes out as type 5 with the Windows virtual key 0x41, then 1 for
            // down and 0 for up.
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD))
        }
        expect(5, 0x41, 1)
        expect(5, 0x41, 0)
    }

    @Test
    fun aWrongAccessCodeIsShownOnTheStatusLine() {
        // The server answers 0 to the app's code, and the activity is expected to show the refusal
        // message as one of its texts.
        serve(accepted = "another code of thirty-two chars")
        val activity = start()
        awaitOnMain("the refusal") { "Неверный код доступа" in texts(activity) }
    }

    @Test
    fun textIsSplitAt2048BytesWithoutCuttingACharacter() {
        serve()
        val statuses = LinkedBlockingQueue<String>()
        val connection = PcControlConnection("127.0.0.1", server.localPort, token) { statuses += it }
        connection.start()
        assertEquals("connected", statuses.poll(5, TimeUnit.SECONDS))
        // In UTF-8 this is 1 + 600 × 4 + 700 × 3 = 4,501 bytes. The first chunk is 1 + 511 × 4 =
        // 2,045, because a 512th emoji would pass 2,048. The second is 89 × 4 + 564 × 3 = 2,048
        // exactly. The last is 136 × 3 = 408.
        val text = "a" + "😀".repeat(600) + "€".repeat(700)
        connection.text(text)
        // The sequence ends at the first poll that gets nothing within 2 s, so the list holds
        // every chunk sent.
        val chunks = generateSequence { commands.poll(2, TimeUnit.SECONDS) }.map { it.second }.toList()
        assertEquals(listOf(2045, 2048, 408), chunks.map { it.size })
        // Strict decoding throws if any chunk ends inside a character.
        assertEquals(text, chunks.joinToString("") { it.decodeToString(throwOnInvalidSequence = true) })
        connection.stop()
    }

    @Test
    fun aTokenOfTheWrongLengthIsRefusedBeforeItIsSent() {
        serve()
        val statuses = LinkedBlockingQueue<String>()
        // The token has 31 characters where 32 are used, so it is refused with a status message
        // before anything is sent.
        PcControlConnection("127.0.0.1", server.localPort, "x".repeat(31)) { statuses += it }.start()
        assertEquals("Код доступа должен быть скопирован из окна сервера ПК", statuses.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun windowsKeyCodesCoverLettersDigitsAndFunctionKeys() {
        // Letters and digits map to the Windows virtual-key codes 0x41–0x5A and 0x30–0x39, F12 to
        // 0x7B and right Ctrl to 0x11; a key with no mapping, such as volume up, gives null.
        assertEquals(0x41, androidKeyToWindowsVk(KeyEvent.KEYCODE_A))
        assertEquals(0x5A, androidKeyToWindowsVk(KeyEvent.KEYCODE_Z))
        assertEquals(0x30, androidKeyToWindowsVk(KeyEvent.KEYCODE_0))
        assertEquals(0x39, androidKeyToWindowsVk(KeyEvent.KEYCODE_9))
        assertEquals(0x7B, androidKeyToWindowsVk(KeyEvent.KEYCODE_F12))
        assertEquals(0x11, androidKeyToWindowsVk(KeyEvent.KEYCODE_CTRL_RIGHT))
        assertNull(androidKeyToWindowsVk(KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    @Config(qualifiers = "w411dp-h200dp")
    fun theDesktopViewIsSizedFromTheScreenAreaAndNotFromItsPlaceBelowTheBar() {
        // A window too short for the desktop view (e.g. above the soft keyboard) leaves it no height
        val surface = find<CenterCropSurfaceView>(start().window.decorView)!!
        assertEquals(0, (surface.parent as View).height)
        assertEquals(0, surface.height)
    }

    @Test
    fun zoomStaysWithin1To4AndThePanStopsAtTheScaledEdge() {
        val activity = start()
        val buttons = all<Button>(activity.window.decorView)
        val surface = find<CenterCropSurfaceView>(activity.window.decorView)!!
        // The overlay is the second child of the surface's FrameLayout, and it takes the pan
        // touches.
        val overlay = (surface.parent as FrameLayout).getChildAt(1)
        // Ten presses would pass 4×, so zoom stops there.
        repeat(10) { buttons.first { it.text == "+" }.performClick() }
        assertEquals(4f, surface.scaleX)
        overlay.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        overlay.touch(MotionEvent.ACTION_MOVE, 5000f, -5000f)
        // At 4× the surface reaches (4 − 1) / 2 = 1.5 sizes past each edge, so the huge drag is
        // clamped to +1.5 widths and −1.5 heights.
        assertEquals(surface.width * 1.5f, surface.translationX)
        assertEquals(-surface.height * 1.5f, surface.translationY)
        // The button's label is the minus sign U+2212, not a hyphen. Ten presses return to 1×, and
        // the pan goes back to 0.
        repeat(10) { buttons.first { it.text == "−" }.performClick() }
        assertEquals(1f, surface.scaleX)
        assertEquals(0f, surface.translationX)
        // A positive width shows that the checks above did not pass on a zero-size view.
        assertTrue(surface.width > 0)
    }
}
