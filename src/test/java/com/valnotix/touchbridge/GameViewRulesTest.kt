/*
 * Checks GameView's press rules against a StateSender whose fake transport records the buttons
 * field of every state it sends. Each test builds a bare activity and view with only the controls
 * it needs. Touches are fed straight into the view, then the main looper is pumped until the last
 * recorded buttons match the sender's. Press counts are then read as rising edges of one action's
 * bit across that record. This lets each rule be stated as how many pulses went out and what is
 * held at the end.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameViewRulesTest {
    /** The buttons of every state packet that went out, in order. */
    private val sent = CopyOnWriteArrayList<Int>()
    /**
     * The fake transport connects at once and records sends; a send reads the buttons field at
     * offset 16.
     */
    private val transport = object : Transport {
        override fun connect() = Unit
        override fun send(buf: ByteArray, len: Int) {
            sent += ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(16)
        }
        // receive waits 20 ms and returns -1, which PacketWriter's echo readers treat as no echo.
        override fun receive(buf: ByteArray): Int { runCatching { Thread.sleep(20) }; return -1 }
        override fun close() = Unit
    }
    private lateinit var sender: StateSender
    private lateinit var view: GameView

    private fun show(vararg controls: Control, scopeSteps: Int = 1, sens: Sensitivity = Sensitivity()) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // false selects the non-Wi-Fi mode; the sender is started so its queue drains to the
        // transport.
        sender = StateSender(transport, false).also { it.start() }
        // ROTATION_90 matches the landscape qualifiers of this class.
        view = GameView(activity, Layout("test", controls.toMutableList(), scopeSteps = scopeSteps), sens, sender, Surface.ROTATION_90)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = sender.stop()

    /**
     * Buttons sit at half height with size 0.3, and cx sets how far across they sit.
     */
    private fun button(id: String, action: Action, cx: Float, mode: PressMode = PressMode.HOLD) =
        Control(id, ControlType.BUTTON, action, cx, 0.5f, 0.3f, pressMode = mode)

    private fun x(cx: Float) = cx * view.width
    private val y get() = 0.5f * view.height

    private fun tap(cx: Float, heldMs: Long = 50) {
        val t = SystemClock.uptimeMillis()
        view.touch(ACTION_DOWN, x(cx), y, t)
        view.touch(ACTION_UP, x(cx), y, t + heldMs)
        settle()
    }

    private fun swipe(cx: Float, dx: Float, dy: Float) {
        view.touch(ACTION_DOWN, x(cx), y)
        // Both offsets scale by the view height, so equal dx and dy give swipes of equal length.
        view.touch(ACTION_MOVE, x(cx) + dx * view.height, y + dy * view.height)
        view.touch(ACTION_UP, x(cx) + dx * view.height, y + dy * view.height)
        settle()
    }

    /** Runs the pulses posted on the main looper and lets the sender put them on the wire. */
    private fun settle() {
        // 30 rounds of 20 ms give 600 ms of looper time, with short real sleeps so the sender
        // thread can run.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(3)
        }
        // It then waits up to 2 s until the last sent buttons equal the sender's current ones.
        awaitOnMain("the queue to drain", 2_000) { sent.lastOrNull() == sender.buttons }
    }

    private fun presses(action: Action) =
        (listOf(0) + sent).zipWithNext().count { (a, b) -> a and action.mask == 0 && b and action.mask != 0 }

    private fun ads() = sender.flags and Proto.FLAG_ADS != 0

    @Test
    fun aimStepsCycleThroughTheZoomWithOneMouse2PulseEachAndHoldClosesWithTheRest() {
        show(button("ads", Action.MOUSE2, 0.3f, PressMode.AIM_TAP), button("hold", Action.MOUSE2, 0.7f, PressMode.AIM_HOLD), scopeSteps = 2)
        // With two scope steps, taps go to step 1, then step 2, then back to hip, each with one
        // MOUSE2 pulse: three presses and nothing left held.
        tap(0.3f); assertTrue(ads())
        tap(0.3f); assertTrue(ads())
        tap(0.3f); assertFalse(ads())
        assertEquals(3, presses(Action.MOUSE2))
        assertEquals(0, sender.buttons)

        // Holding from hip opens the scope with one pulse.
        view.touch(ACTION_DOWN, x(0.7f), y); settle()
        assertTrue(ads())
        view.touch(ACTION_UP, x(0.7f), y); settle()
        // Step 1 of 2 needs two more clicks to come back to hip.
        assertFalse(ads())
        // Three taps, one pulse on the hold and two on release make six.
        assertEquals(6, presses(Action.MOUSE2))
    }

    @Test
    fun aimMixedClosesOnReleaseOnlyAfterHoldingFromHipFor300Ms() {
        show(button("ads", Action.MOUSE2, 0.5f, PressMode.AIM_MIXED))
        // A 299 ms tap from hip leaves the scope open after one pulse.
        tap(0.5f, heldMs = 299)
        assertTrue(ads())
        // A tap while scoped closes it with a single pulse, however long it is held.
        tap(0.5f, heldMs = 600)
        assertFalse(ads())
        assertEquals(2, presses(Action.MOUSE2))
        // Held exactly 300 ms from hip, the press opens and the release closes: two pulses, four
        // in all.
        tap(0.5f, heldMs = 300)
        assertFalse(ads())
        assertEquals(4, presses(Action.MOUSE2))
    }

    @Test
    fun weaponAndGrenadeSwipesPulseTheirSlots() {
        show(
            Control("weaponSwipe", ControlType.WEAPON_SWIPE, null, 0.3f, 0.5f, 0.4f),
            Control("nade", ControlType.GRENADE_SWIPE, Action.NUM4, 0.7f, 0.5f, 0.4f),
        )
        // Five gestures across the two swipe controls must yield each of the six slot keys exactly
        // once.
        swipe(0.3f, 0.2f, 0f)
        swipe(0.3f, 0f, -0.2f)
        tap(0.3f)
        swipe(0.7f, -0.2f, 0f)
        tap(0.7f)
        for (action in listOf(Action.NUM2, Action.NUM5, Action.R, Action.F, Action.GRENADE_FLASH, Action.NUM4)) {
            assertEquals(action.name, 1, presses(action))
        }
        // Slot 1, slot 3 and the grenade-fire key must never pulse, and nothing may stay held.
        assertEquals(0, presses(Action.NUM1) + presses(Action.NUM3) + presses(Action.GRENADE_FIRE))
        assertEquals(0, sender.buttons)
    }

    @Test
    fun toggledButtonsSurviveACancelWhileHeldOnesAreReleased() {
        show(button("buy", Action.B, 0.3f, PressMode.TOGGLE), button("fire", Action.MOUSE1, 0.7f))
        tap(0.3f)
        view.touch(ACTION_DOWN, x(0.7f), y)
        // The toggled B stays down beside the held fire button.
        assertEquals(Action.B.mask or Action.MOUSE1.mask, sender.buttons)
        view.touch(ACTION_CANCEL, x(0.7f), y)
        // A cancel releases only the held button.
        assertEquals(Action.B.mask, sender.buttons)
        // A second tap toggles B back off.
        tap(0.3f)
        assertEquals(0, sender.buttons)
    }

    @Test
    fun releasingTheStickAfterALongRunPulsesTheOppositeKey() {
        show(Control("move", ControlType.STICK, null, 0.3f, 0.5f, 0.4f, counterStrafe = true))
        fun run(ms: Long) {
            val t = SystemClock.uptimeMillis()
            view.touch(ACTION_DOWN, x(0.3f), y, t)
            // Moving up by 0.3 of the view height must press W alone.
            view.touch(ACTION_MOVE, x(0.3f), y - 0.3f * view.height, t + 10)
            assertEquals(Action.W.mask, sender.buttons)
            view.touch(ACTION_UP, x(0.3f), y - 0.3f * view.height, t + 10 + ms)
        }
        // A 130 ms run is too short to earn a counter-strafe.
        run(130)
        // The 100 ms sleep gives any late S pulse time to show before counting.
        Thread.sleep(100); settle()
        assertEquals(0, presses(Action.S))

        // A 400 ms run must press S alone and then release it, one pulse in all.
        run(400)
        awaitOnMain("the counter-strafe press") { sender.buttons == Action.S.mask }
        awaitOnMain("its release") { sender.buttons == 0 }
        settle()
        assertEquals(1, presses(Action.S))
    }

    @Test
    fun gyroTurnsTheViewOnlyOnceTheCsSettingsAreConfirmed() {
        // The activity is only built, not set up, to reach the sensor manager that the shown views
        // use.
        val context = Robolectric.buildActivity(Activity::class.java).get()
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sensors).addSensor(gyro)
        // The same gyro input runs once unconfirmed and once confirmed.
        for (confirmed in listOf(false, true)) {
            show(sens = Sensitivity(gyroMode = GyroMode.ON, csSettingsConfirmed = confirmed))
            view.onResumeSensors()
            for (t in 1..3) {
                // Timestamps are nanoseconds 10 ms apart, with a rate of 1 about the x axis.
                val event = SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(1f, 0f, 0f))
                    .setTimestamp(t * 10_000_000L).build()
                shadowOf(sensors).sendSensorEventToListeners(event)
            }
            view.onPauseSensors()
            // Only the confirmed pass may move the X total.
            assertEquals(confirmed, sender.accSubX > 0)
            // Each pass stops its own sender, since show starts a new one each time.
            sender.stop()
        }
    }
}
