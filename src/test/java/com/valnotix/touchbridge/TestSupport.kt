/*
 * Helpers shared by the Robolectric tests: single-pointer touches, a wait that lets real threads
 * and the paused main looper progress together, and depth-first view searches.
 */
package com.valnotix.touchbridge

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Dispatches one single-pointer touch event to the view. */
fun View.touch(action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) {
    // The down time and the event time are the same, and the meta state is 0.
    val event = MotionEvent.obtain(time, time, action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

/** Idles the main looper in steps of real time until [done] holds, failing after [millis]. */
fun awaitOnMain(what: String, millis: Long = 5_000, done: () -> Boolean) {
    val end = System.nanoTime() + millis * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        // Sleeping lets socket and sender threads run in real time, while idleFor moves the main
        // looper's clock on by the same 5 ms and runs what is due.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }
}

/** Every view of type [T] under [root], depth first. */
inline fun <reified T : View> all(root: View): List<T> = all(root, T::class.java)

/**
 * The root comes before its descendants, and children are visited in index order.
 */
fun <T : View> all(root: View, type: Class<T>): List<T> =
    listOfNotNull(if (type.isInstance(root)) type.cast(root) else null) +
        if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), type) } else emptyList()

/** The first view of type [T] under [root], depth first. */
inline fun <reified T : View> find(root: View): T? = all<T>(root).firstOrNull()
