/*
 * Turns touches on a full-size panel into TouchpadCommand values for output. One-finger swipes
 * become moves, quick taps become clicks, two-finger vertical motion becomes wheel steps, and a
 * still 450 ms hold presses button 0 until the lift. Every ACTION_DOWN resets the gesture fields,
 * and the delayed dragStart runnable is the only work that runs outside onTouchEvent.
 */
package com.valnotix.touchbridge

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.roundToInt

internal class TouchpadView(context: Context, private val output: (TouchpadCommand) -> Unit) :
    FrameLayout(context) {

    private var previousX = 0f
    private var previousY = 0f
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    private var moved = false
    private var twoFingers = false
    private var dragging = false
    /**
     * Two-finger travel not yet turned into wheel steps; the remainder carries over between moves,
     * so slow scrolling still adds up.
     */
    private var wheelPixels = 0f

    private val label = TextView(context).apply {
        text = "TOUCHPAD\nSwipe: move • tap: click • two fingers: scroll/right click\nHold: drag"
        textSize = 15f
        setTextColor(Color.rgb(185, 205, 238))
        gravity = Gravity.CENTER
    }

    // Holding still starts a left-button drag.
    private val dragStart = Runnable {
        if (!moved && !twoFingers) {
            dragging = true
            output(TouchpadCommand.Button(0, true))
        }
    }

    init {
        setBackgroundColor(Color.rgb(28, 38, 54))
        addView(label, LayoutParams(-1, -1))
        // Keeps the label from taking touches, so they reach onTouchEvent.
        label.isClickable = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val density = resources.displayMetrics.density
        // This is 12 dp: at density 2, the finger must stray more than 24 px on one axis before it
        // counts as moved.
        val touchSlop = 12 * density

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                previousX = event.x
                previousY = event.y
                startX = event.x
                startY = event.y
                startTime = event.eventTime
                moved = false
                twoFingers = false
                dragging = false
                wheelPixels = 0f
                // A second finger, leaving the slop or lifting cancels this; if it fires first,
                // the lift releases the button instead of clicking.
                postDelayed(dragStart, 450)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                twoFingers = true
                removeCallbacks(dragStart)
                // Scroll tracking starts from the midpoint of the first two pointers, so the first
                // MOVE has no jump.
                previousY = (event.getY(0) + event.getY(1)) / 2f
            }

            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    val y = (event.getY(0) + event.getY(1)) / 2f
                    wheelPixels += y - previousY
                    previousY = y
                    val threshold = 32 * density
                    while (kotlin.math.abs(wheelPixels) >= threshold) {
                        // At density 2 the threshold is 64 px: a midpoint rise of 150 px sends two
                        // Wheel(120) and leaves -22 px, and moving down sends -120.
                        val notches = if (wheelPixels < 0f) 120 else -120
                        output(TouchpadCommand.Wheel(notches))
                        wheelPixels += if (wheelPixels < 0f) threshold else -threshold
                        // Setting moved also blocks the two-finger tap click after any scroll.
                        moved = true
                    }
                } else if (!twoFingers && event.pointerCount == 1) {
                    val deltaX = event.x - previousX
                    val deltaY = event.y - previousY
                    if (kotlin.math.abs(event.x - startX) > touchSlop ||
                        kotlin.math.abs(event.y - startY) > touchSlop
                    ) {
                        moved = true
                        removeCallbacks(dragStart)
                    }
                    // Moves are sent even inside the slop; only the tap and hold decisions wait
                    // for it. The twoFingers guard keeps a finger left behind after a two-finger
                    // gesture from moving the pointer.
                    output(TouchpadCommand.Move(deltaX.roundToInt(), deltaY.roundToInt()))
                    previousX = event.x
                    previousY = event.y
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(dragStart)
                // A started drag is always released, on cancel too, and never also clicks.
                if (dragging) {
                    output(TouchpadCommand.Button(0, false))
                } else if (event.actionMasked == MotionEvent.ACTION_UP &&
                    !moved &&
                    event.eventTime - startTime < 450
                ) {
                    output(
                        TouchpadCommand.Click(
                            if (twoFingers) 1 else 0
                        )
                    )
                }
            }
        }
        // Consuming ACTION_DOWN makes Android deliver the rest of the gesture to this view.
        return true
    }
}
