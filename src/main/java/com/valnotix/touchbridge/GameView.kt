/*
 * Turns touches and gyroscope readings on a full-screen view into a button bitmask, an ADS flag
 * and sub-count motion deltas for the sender, and draws the controls and a diagnostics HUD. On a
 * down, onTouchEvent hit-tests a control and records the pointer's start and last samples. Each
 * move replays its batched samples into look, stick or grenade-hover updates, and an up resolves
 * swipes, releases holds and starts counter-strafe. When enabled, the gyro feeds the same
 * fractional-count accumulator as touch look. State changes end in pushState, which copies buttons
 * and ADS into the sender and sends at once; timed key pulses are serialised per action by a
 * generation counter.
 */
package com.valnotix.touchbridge

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Fullscreen game surface: draws the controls and forwards touch and gyro input
// to the sender as button/motion state.
@SuppressLint("ViewConstructor")
class GameView(
    context: Context,
    private val layout: Layout,
    private val sens: Sensitivity,
    private val sender: StateSender,
    private val displayRotation: Int,
) : View(context), SensorEventListener {
    companion object {
        private const val MAX_POINTERS = 16
        /**
         * How long a pulsed key stays down before the delayed release in beginPulse.
         */
        private const val KEY_PRESS_MS = 48L
        /**
         * Wait inserted before a new pulse when the bit is still down from an earlier pulse, so
         * the receiver sees a release and then a fresh press.
         */
        private const val KEY_REPRESS_GAP_MS = 24L
        /**
         * Spacing between presses when pulseAction sends more than one: a count of 3 starts
         * presses at 0, 92 and 184 ms after the start delay.
         */
        private const val KEY_REPEAT_INTERVAL_MS = 92L

        /**
         * An AIM_MIXED press that starts from hip fire closes the scope on release only if held at
         * least this long; a shorter press acts as a tap and keeps the zoom step.
         */
        private const val MIXED_HOLD_MS = 300L
        /**
         * The stick only ever writes bits inside MOVEMENT_MASK, which is the four direction keys
         * plus the LSHIFT walk modifier.
         */
        private val MOVE_MASK = Action.W.mask or Action.A.mask or Action.S.mask or Action.D.mask
        private val MOVEMENT_MASK = MOVE_MASK or Action.LSHIFT.mask

        /**
         * Length of one HUD touch-statistics window; refreshTouchDiagnostics recomputes at most
         * once per window.
         */
        private val HUD_TOUCH_WINDOW_NS = 1_000_000_000L
        /**
         * Gaps longer than 50 ms are pauses between strokes rather than sample spacing, so they
         * are left out of the rate average.
         */
        private val TOUCH_INTERVAL_MAX_NS = 50_000_000L
        /**
         * A window needs at least this many valid intervals before the touch line is rewritten.
         */
        private const val TOUCH_MIN_INTERVALS = 20L
        /**
         * Percentage of move events carrying history above which the HUD warns that samples arrive
         * batched.
         */
        private const val TOUCH_BATCHED_WARNING_PERCENT = 10.0
        private const val NANOS_PER_SECOND = 1_000_000_000.0
        private const val NANOS_PER_MILLISECOND = 1_000_000L
    }

    /**
     * Volatile so that text set through setVideoStatus is visible to drawHud on the UI thread;
     * postInvalidateOnAnimation may be called from any thread.
     */
    @Volatile
    private var videoStatus: String = "видео: ожидание"

    fun setVideoStatus(status: String) {
        videoStatus = status
        postInvalidateOnAnimation()
    }

    /**
     * Resolved once at construction. A positive pxPerCmOverride makes the HUD report the density
     * as ruler-measured.
     */
    private val screenInfo = ScreenMetricsResolver.resolve(context, sens.pxPerCmOverride)
    /**
     * Look deltas in pixels pass through this normalizer before sensitivity and acceleration are
     * applied.
     */
    private val inputNormalizer = InputNormalizer(screenInfo.density)

    /**
     * View size in pixels, set in onSizeChanged. Control cx and w are fractions of vw, cy and h
     * are fractions of vh, and size scales with vh only.
     */
    private var vw = 0f
    private var vh = 0f
    /**
     * Sub-count remainders carried between addCounts calls; after the floor they always lie in [0,
     * 1).
     */
    private var fracX = 0.0
    private var fracY = 0.0
    /**
     * Sensor timestamp of the last gyro sample in nanoseconds. A value of 0 means no reference
     * yet, so the next sample only re-arms the clock.
     */
    private var gyroLastNs = 0L

    // Pointer state. lastTime uses MotionEvent's event timestamp, never receipt time.
    private val pointerControl = arrayOfNulls<Control>(MAX_POINTERS)
    /**
     * All per-pointer arrays are indexed by pointer id; onTouchEvent ignores ids at or above
     * MAX_POINTERS.
     */
    private val pointerLastX = FloatArray(MAX_POINTERS)
    private val pointerLastY = FloatArray(MAX_POINTERS)
    private val pointerLastTimeNanos = LongArray(MAX_POINTERS)
    private val pointerStartX = FloatArray(MAX_POINTERS)
    private val pointerStartY = FloatArray(MAX_POINTERS)
    /**
     * Down time in MotionEvent.eventTime milliseconds; the up subtracts it to get the hold length.
     */
    private val pointerStartTimeMs = LongArray(MAX_POINTERS)
    /**
     * Zoom step at the moment of the down, so AIM_MIXED can tell whether a press began from hip
     * fire.
     */
    private val pointerStartScopeStep = IntArray(MAX_POINTERS)
    /**
     * One counter per action bit. pulseAction bumps it, so delayed press and release callbacks
     * left from an older pulse see a mismatch and do nothing.
     */
    private val actionPulseGeneration = IntArray(32)

    // Currently active button ids.
    private val pressed = HashSet<String>()
    /**
     * Ids of TOGGLE buttons currently latched on. releaseAllHeld keeps them, and it puts their
     * action bits back into buttons.
     */
    private val toggled = HashSet<String>()

    // Movement stick state.
    private var stickPointerId = -1
    /**
     * Centre that deflection is measured from: the touch-down point in TOUCH_CENTER mode,
     * otherwise the control centre.
     */
    private var stickOriginX = 0f
    private var stickOriginY = 0f
    /**
     * Clamped thumb offset used by drawStick; it is reset to zero inside the dead zone and on
     * release.
     */
    private var stickDx = 0f
    private var stickDy = 0f
    /**
     * updateStick tells it whether the stick is running at each sample time, and onUp reads the
     * run length from it to pass to counter-strafe.
     */
    private val stickRunTimer = StickRunTimer()
    /**
     * Main-looper handler through which InputTimer callbacks are posted, so pulse callbacks change
     * buttons on the UI thread.
     */
    private val inputHandler = Handler(Looper.getMainLooper())
    /**
     * The first lambda lets the pulse schedule delayed work back onto the main looper. The second
     * clears the bits in clearMask, sets setMask, then publishes and redraws.
     */
    private val counterStrafePulse = CounterStrafePulse(
        { delayNs, task ->
            InputTimer.schedule(delayNs, { action -> inputHandler.post { action() } }, task)
        },
        { clearMask, setMask ->
            buttons = (buttons and clearMask.inv()) or setMask
            pushState()
            invalidate()
        },
    )

    /**
     * Bitmask of the Action masks that are currently down; pushState copies exactly this value to
     * the sender.
     */
    private var buttons = 0
    /**
     * Sent as Proto.FLAG_ADS by pushState; it also highlights MOUSE2 buttons and enables gyro in
     * ADS_ONLY mode.
     */
    private var ads = false
    private var scopeStep = 0          // 0 hip, configured positive values enlarge the single zoom

    /**
     * Cycles through layout.scopeSteps + 1 states: with scopeSteps 2 the sequence is 0, 1, 2, 0.
     * Every call pulses MOUSE2 exactly once.
     */
    private fun advanceScope() {
        val zoomStates = layout.scopeSteps + 1
        scopeStep = (scopeStep + 1) % zoomStates
        ads = scopeStep > 0
        // A button press supplies exactly one zoom edge.
        pulseAction(Action.MOUSE2)
    }

    /**
     * Returns to hip fire by pulsing MOUSE2 enough times to wrap the cycle. With scopeSteps 2 and
     * scopeStep 1, clicks is 2 + 1 - 1 = 2, passing step 2 and landing on 0.
     */
    private fun closeScope() {
        // Already at hip fire: clear the flag and send no clicks.
        if (scopeStep <= 0) {
            ads = false
            return
        }

        val clicks = layout.scopeSteps + 1 - scopeStep
        pulseAction(Action.MOUSE2, clicks)
        resetScopeState()
    }

    private fun resetScopeState() {
        scopeStep = 0
        ads = false
    }

    private fun isWeaponSlot(action: Action): Boolean = action == Action.NUM1 ||
        action == Action.NUM2 ||
        action == Action.NUM3 ||
        action == Action.NUM4 ||
        action == Action.NUM5

    /**
     * Sends count short presses of action, and bumping the generation cancels any pulse still
     * pending for the same action. If the bit is down only because of an earlier pulse, with no
     * control holding it, the bit is released first and the press waits KEY_REPRESS_GAP_MS. A bit
     * held by a finger stays down and the pulse starts at once.
     */
    private fun pulseAction(action: Action, count: Int = 1) {
        val generation = actionPulseGeneration[action.bit] + 1
        actionPulseGeneration[action.bit] = generation
        val held = (buttons and action.mask) != 0 && !isActionHeld(action)
        if (held) {
            buttons = buttons and action.mask.inv()
            pushState()
        }

        val startDelay = if (held) KEY_REPRESS_GAP_MS else 0L
        // A count of zero or less still sends one press.
        val pulses = count.coerceAtLeast(1)
        if (startDelay == 0L) beginPulse(action, generation) else postDelayed({ beginPulse(action, generation) }, startDelay)
        // Pulse n starts at startDelay + n × 92 ms and lasts 48 ms, which leaves a 44 ms gap
        // between presses.
        for (pulse in 1 until pulses) {
            postDelayed(
                { beginPulse(action, generation) },
                startDelay + pulse.toLong() * KEY_REPEAT_INTERVAL_MS,
            )
        }
    }

    /**
     * Presses the bit now and releases it KEY_PRESS_MS later. Both steps are skipped once a newer
     * pulseAction for the same action has replaced the generation.
     */
    private fun beginPulse(action: Action, generation: Int) {
        if (actionPulseGeneration[action.bit] != generation) return
        buttons = buttons or action.mask
        pushState()
        postDelayed({
            if (actionPulseGeneration[action.bit] != generation) return@postDelayed
            // A finger or toggle still holding the action keeps the bit down after the pulse ends.
            if (!isActionHeld(action)) buttons = buttons and action.mask.inv()
            pushState()
            invalidate()
        }, KEY_PRESS_MS)
    }

    /**
     * A short tap on the weapon control sends both an R tap and an F tap.
     */
    private fun pulseReloadOrInspect() {
        pulseAction(Action.R)
        pulseAction(Action.F)
    }

    /**
     * True when a control bound to this action, other than an aim control, is pressed or toggled.
     * Aim modes are excluded because they drive MOUSE2 only through pulses.
     */
    private fun isActionHeld(action: Action): Boolean {
        return layout.controls.any { control ->
            control.action == action &&
                control.pressMode != PressMode.AIM_TAP &&
                control.pressMode != PressMode.AIM_HOLD &&
                control.pressMode != PressMode.AIM_MIXED &&
                (pressed.contains(control.id) || toggled.contains(control.id))
        }
    }

    /**
     * Grenade action under the finger during a grenade swipe, or null. Only the drawing code reads
     * it, to highlight a choice.
     */
    private var grenadeHover: Action? = null

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without a gyroscope; onResumeSensors then registers nothing.
     */
    private val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * These paints are shared by all draw methods, and each method sets colour, alpha and text
     * size before it draws.
     */
    private val fill: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val text: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val hud: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(160, 120, 255, 140)
        textAlign = Paint.Align.LEFT
    }
    /**
     * When false, hudTick stops invalidating and onDraw skips drawHud, so the touch statistics
     * stop refreshing too.
     */
    var showHud = true

    // Baseline counters and the text retained for the HUD window.
    private var hudWindowStartNs = 0L
    private var hudBaseMoveEvents = 0L
    private var hudBaseBatchedEvents = 0L
    private var hudBaseIntervalSumNs = 0L
    private var hudBaseIntervalCount = 0L
    private var hudBaseSent = 0L
    private var hudBaseInline = 0L
    private var hudTouchWarning = false

    private var hudTouchLine = "ТАЧ —  проведи по зоне обзора"

    // Running touch statistics, sampled per HUD window.
    private var touchMoveEvents = 0L
    private var touchBatchedEvents = 0L
    private var touchIntervalSumNs = 0L
    private var touchIntervalCount = 0L

    init {
        isFocusableInTouchMode = true
        keepScreenOn = true
    }

    /**
     * Reposts itself every 250 ms while attached, so HUD numbers refresh even without input.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            if (showHud) {
                invalidate()
            }

            postDelayed(this, 250L)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(hudTick)
    }

    override fun onDetachedFromWindow() {
        // Pending counter-strafe work and run timing are discarded so that no delayed movement is
        // sent after the view goes away.
        counterStrafePulse.cancel()
        stickRunTimer.reset()
        super.onDetachedFromWindow()
        removeCallbacks(hudTick)
    }

    fun onResumeSensors() {
        if (sens.gyroMode != GyroMode.OFF && gyro != null) {
            // SENSOR_DELAY_FASTEST asks the platform for its highest gyro rate.
            sensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    /**
     * Clearing gyroLastNs makes the first sample after resume only re-arm the clock instead of
     * producing a jump.
     */
    fun onPauseSensors() {
        counterStrafePulse.cancel()
        stickRunTimer.reset()
        sensorManager.unregisterListener(this)
        gyroLastNs = 0L
    }

    // -- layout + touch ------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Text sizes follow the height: on a 1080 px tall view the label paint starts at 37.8 px
        // and the HUD paint at 32.4 px.
        vw = w.toFloat()
        vh = h.toFloat()
        text.textSize = vh * 0.035f
        hud.textSize = vh * 0.030f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Handlers set push and invalidate instead of sending, so one event causes at most one
        // trailing pushState and one invalidate. Look samples are the exception: sendLookSamples
        // sends after each sample.
        val action = event.actionMasked
        var push = false
        var invalidate = false

        if (action == MotionEvent.ACTION_MOVE) {
            // Counted for the HUD; a move that has history means the platform batched several
            // samples into one event.
            touchMoveEvents++
            if (event.historySize > 0) touchBatchedEvents++
            for (i in 0 until event.pointerCount) {
                val pid = event.getPointerId(i)
                // Ids beyond the tracking arrays are dropped.
                if (pid >= MAX_POINTERS) continue
                val c = pointerControl[pid] ?: continue
                // sendLookSamples updates pointerLast* itself; writing them here first would make
                // the measured look delta zero.
                if (c.type == ControlType.LOOK || (c.type == ControlType.BUTTON && c.lookOnDrag)) {
                    sendLookSamples(c, pid, event, i)
                } else {
                    // Other controls store only the newest position; the stick still replays
                    // history in updateStickSamples.
                    val x = event.getX(i); val y = event.getY(i)
                    pointerLastX[pid] = x
                    pointerLastY[pid] = y
                    pointerLastTimeNanos[pid] = eventTimeNanos(event)
                    when (c.type) {
                        ControlType.STICK -> {
                            if (updateStickSamples(c, pid, event, i)) push = true
                            invalidate = true
                        }
                        ControlType.GRENADE_SWIPE -> {
                            if (updateGrenadeHover(c, pid, x, y)) invalidate = true
                        }
                        else -> Unit
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel drops every pointer mapping and all held input at once, keeping only toggled
            // buttons.
            pointerControl.fill(null); releaseAllHeld(); push = true; invalidate = true
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            val i = event.actionIndex
            val pid = event.getPointerId(i)
            if (pid < MAX_POINTERS) {
                val c = pointerControl[pid]
                // Flushes any look movement between the last move and the lift before the pointer
                // is forgotten.
                if (c != null) sendLookSamples(c, pid, event, i)
                // Applies the final stick position first, so onUp reads the run timer with the
                // last samples included.
                if (c?.type == ControlType.STICK) updateStickSamples(c, pid, event, i)
                pointerControl[pid] = null
                if (c != null) {
                    // Both times are MotionEvent.eventTime milliseconds, so heldMs is the press
                    // length in event time.
                    val heldMs = event.eventTime - pointerStartTimeMs[pid]
                    push = onUp(c, pid, event.getX(i), event.getY(i), heldMs)
                    invalidate = true
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Asks the platform to deliver this gesture's moves without batching them to the
            // display frame.
            requestUnbufferedDispatch(event)
            val i = event.actionIndex
            val pid = event.getPointerId(i)
            if (pid < MAX_POINTERS) {
                val x = event.getX(i); val y = event.getY(i)
                // A touch that hits nothing still records start data but maps to null, so its
                // later moves and its up are ignored.
                val c = hitTest(x, y)
                pointerControl[pid] = c
                pointerLastX[pid] = x; pointerLastY[pid] = y
                pointerLastTimeNanos[pid] = eventTimeNanos(event)
                pointerStartX[pid] = x; pointerStartY[pid] = y
                pointerStartTimeMs[pid] = event.eventTime
                // Records the zoom step before onDown can change it.
                pointerStartScopeStep[pid] = scopeStep
                if (c != null) {
                    push = onDown(c, pid, x, y)
                    invalidate = true
                }
            }
        }

        if (push) pushState()
        if (invalidate) invalidate()
        return true
    }

    // ACTION_MOVE may batch several motion samples; each one is applied separately.
    private fun sendLookSamples(c: Control, pid: Int, event: MotionEvent, index: Int) {
        // LOOK zones and look-on-drag buttons follow touch movement identically.
        if (c.type != ControlType.LOOK && (c.type != ControlType.BUTTON || !c.lookOnDrag)) return
        // Starts from the stored last sample, so the first historical delta is measured against
        // the previous event.
        var previousX = pointerLastX[pid]
        var previousY = pointerLastY[pid]
        var previousTimeNanos = pointerLastTimeNanos[pid]
        for (hist in 0 until event.historySize) {
            val timeNanos = historicalEventTimeNanos(event, hist)
            // Samples that are older than the previous one are skipped and do not move the
            // baseline.
            if (timeNanos < previousTimeNanos) continue
            val dt = timeNanos - previousTimeNanos
            recordTouchInterval(dt)
            val x = event.getHistoricalX(index, hist)
            val y = event.getHistoricalY(index, hist)
            val dx = x - previousX
            val dy = y - previousY
            // Each historical step is sent separately with its own dt, so the speed-based
            // acceleration sees the velocity of each sample.
            if (dx != 0f || dy != 0f) {
                applyLook(dx, dy, dt)
                pushState()
            }
            previousTimeNanos = timeNanos
            previousX = x
            previousY = y
        }

        val x = event.getX(index)
        val y = event.getY(index)
        val dx = x - previousX
        val dy = y - previousY
        // The newest position and time are stored even when time went backwards or nothing moved,
        // so the next event measures from here.
        pointerLastX[pid] = x
        pointerLastY[pid] = y
        val currentTimeNanos = eventTimeNanos(event)
        pointerLastTimeNanos[pid] = currentTimeNanos
        if (currentTimeNanos >= previousTimeNanos) {
            recordTouchInterval(currentTimeNanos - previousTimeNanos)
        }
        if (currentTimeNanos < previousTimeNanos || (dx == 0f && dy == 0f)) return
        applyLook(dx, dy, currentTimeNanos - previousTimeNanos)
        pushState()
    }

    /**
     * Only intervals in (0, 50 ms] are counted; an 8 ms sample adds 8,000,000 ns and one to the
     * count.
     */
    private fun recordTouchInterval(dtNs: Long) {
        if (dtNs > 0L && dtNs <= TOUCH_INTERVAL_MAX_NS) {
            touchIntervalSumNs += dtNs
            touchIntervalCount++
        }
    }

    /**
     * Called from drawHud and runs at most once per window. On the first call hudWindowStartNs is
     * 0, so it runs at once.
     */
    private fun refreshTouchDiagnostics() {
        val now = System.nanoTime()
        if (hudWindowStartNs != 0L && now - hudWindowStartNs < HUD_TOUCH_WINDOW_NS) return
        val moveEvents = touchMoveEvents - hudBaseMoveEvents
        val batchedEvents = touchBatchedEvents - hudBaseBatchedEvents
        val intervalSumNs = touchIntervalSumNs - hudBaseIntervalSumNs
        val intervalCount = touchIntervalCount - hudBaseIntervalCount
        val sent = sender.sentCount - hudBaseSent
        val inline = sender.inlineSentCount - hudBaseInline

        // Baselines advance even when the window is rejected below, so a sparse window is
        // discarded instead of merged into the next.
        hudWindowStartNs = now
        hudBaseMoveEvents = touchMoveEvents
        hudBaseBatchedEvents = touchBatchedEvents
        hudBaseIntervalSumNs = touchIntervalSumNs
        hudBaseIntervalCount = touchIntervalCount
        hudBaseSent = sender.sentCount
        hudBaseInline = sender.inlineSentCount

        // With fewer than 20 intervals the previous line and warning stay on screen.
        if (intervalCount < TOUCH_MIN_INTERVALS) return

        // Example: 120 intervals summing 1,000,000,000 ns average 8.33 ms, which is shown as 120
        // Hz.
        val averageIntervalMs = intervalSumNs.toDouble() / intervalCount / NANOS_PER_MILLISECOND
        // Example: 15 batched events out of 100 moves gives 15%, which is above 10% and sets the
        // warning.
        val batchedPercent = if (moveEvents > 0) {
            100.0 * batchedEvents / moveEvents
        } else {
            0.0
        }
        hudTouchWarning = batchedPercent > TOUCH_BATCHED_WARNING_PERCENT

        val line = StringBuilder()
        line.append("ТАЧ ").append(String.format("%.0f", 1000.0 / averageIntervalMs)).append(" Гц (")
            .append(String.format("%.2f", averageIntervalMs)).append(" мс)")
        line.append("  пачками ").append(String.format("%.0f", batchedPercent)).append("%")
        if (hudTouchWarning) {
            line.append(" — прошивка склеивает точки")
        }
        // The inline share is shown only in Wi-Fi mode and only when something was sent, which
        // also avoids dividing by zero.
        if (sender.wifiMode && sent > 0) {
            val inlinePercent = 100.0 * inline / sent
            line.append("  прямо из касания ").append(String.format("%.0f", inlinePercent)).append("%")
        }
        hudTouchLine = line.toString()
    }

    /**
     * From API 34 the nanosecond timestamp is used; older releases multiply the millisecond time
     * by 1,000,000 and lose sub-millisecond detail.
     */
    private fun eventTimeNanos(event: MotionEvent): Long =
        if (Build.VERSION.SDK_INT >= 34) event.eventTimeNanos else event.eventTime * NANOS_PER_MILLISECOND

    private fun historicalEventTimeNanos(event: MotionEvent, position: Int): Long =
        if (Build.VERSION.SDK_INT >= 34) {
            event.getHistoricalEventTimeNanos(position)
        } else {
            event.getHistoricalEventTime(position) * NANOS_PER_MILLISECOND
        }

    /**
     * Round-control, dead-zone and stick passes loop in reverse, so later controls in the list win
     * on overlap; the LOOK pass instead takes the first match in list order.
     */
    private fun hitTest(x: Float, y: Float): Control? {
        // Round controls take priority, then dead zones, then the stick zone,
        // and LOOK rectangles last.
        for (i in layout.controls.indices.reversed()) {
            val c = layout.controls[i]
            if (!isControlVisible(c) || c.type == ControlType.LOOK || c.type == ControlType.DEAD_ZONE || c.type == ControlType.STICK) continue
            // Round controls hit within a radius of size × vh / 2; size 0.2 on a 1080 px tall view
            // gives 108 px.
            val r = c.size * vh / 2f
            if (hypot(x - c.cx * vw, y - c.cy * vh) <= r) return c
        }
        for (i in layout.controls.indices.reversed()) {
            val c = layout.controls[i]
            if (isControlVisible(c) && c.type == ControlType.DEAD_ZONE && insideRectangle(c, x, y)) return c
        }
        // While a thumb already drives the stick, new touches skip the stick zone.
        if (stickPointerId < 0) for (i in layout.controls.indices.reversed()) {
            val c = layout.controls[i]
            if (isControlVisible(c) && c.type == ControlType.STICK && insideStickZone(c, x, y)) return c
        }
        return layout.controls.firstOrNull { c ->
            isControlVisible(c) && c.type == ControlType.LOOK && insideRectangle(c, x, y)
        }
    }

    /**
     * Bounds are fractions of the view: cx and w scale with width, cy and h with height. Points on
     * an edge count as inside.
     */
    private fun insideRectangle(c: Control, x: Float, y: Float): Boolean {
        val left = (c.cx - c.w / 2f) * vw
        val right = (c.cx + c.w / 2f) * vw
        val top = (c.cy - c.h / 2f) * vh
        val bottom = (c.cy + c.h / 2f) * vh
        return x in left..right && y in top..bottom
    }

    /**
     * A stick with positive w and h uses that rectangle as its touch zone; otherwise the zone is
     * the stick circle.
     */
    private fun insideStickZone(c: Control, x: Float, y: Float): Boolean = if (c.w > 0f && c.h > 0f) {
        insideRectangle(c, x, y)
    } else {
        val radius = c.size * vh / 2f
        hypot(x - c.cx * vw, y - c.cy * vh) <= radius
    }

    /**
     * Only enabled controls with ALWAYS visibility are hit-tested or drawn.
     */
    private fun isControlVisible(c: Control): Boolean = c.enabled && c.visibility == ControlVisibility.ALWAYS

    /**
     * Returns whether state changed and a push is needed; a button without an action reports no
     * change.
     */
    private fun onDown(c: Control, pid: Int, x: Float, y: Float): Boolean {
        return when (c.type) {
            ControlType.STICK -> beginStick(c, pid, x, y)
            // Swipe controls only mark themselves pressed here; the action is chosen on release
            // from the total displacement.
            ControlType.WEAPON_SWIPE -> {
                pressed.add(c.id)
                true
            }
            ControlType.GRENADE_SWIPE -> {
                pressed.add(c.id)
                grenadeHover = null
                true
            }
            ControlType.BUTTON -> {
                val action = c.action ?: return false
                pressed.add(c.id)
                when (c.pressMode) {
                    PressMode.TOGGLE -> {
                        if (toggled.contains(c.id)) {
                            toggled.remove(c.id)
                            buttons = buttons and action.mask.inv()
                        } else {
                            toggled.add(c.id)
                            buttons = buttons or action.mask
                        }
                    }
                    // Each tap moves one zoom step, and the release does nothing.
                    PressMode.AIM_TAP -> advanceScope()
                    PressMode.AIM_HOLD -> {
                        // Starts the cycle from hip fire so that closeScope on release counts its
                        // clicks from the step this press reached.
                        scopeStep = 0
                        advanceScope()
                    }
                    PressMode.AIM_MIXED -> {
                        // Same value onTouchEvent stored, kept so onUp sees the step from before
                        // this press advanced it.
                        pointerStartScopeStep[pid] = scopeStep
                        advanceScope()
                    }
                    PressMode.HOLD -> buttons = buttons or action.mask
                }
                // A plain held MOUSE2 button also sets the ADS flag until it is released.
                if (action == Action.MOUSE2 && c.pressMode == PressMode.HOLD) ads = true
                // Selecting a weapon slot forgets the zoom state without sending any clicks.
                if (isWeaponSlot(action)) resetScopeState()
                true
            }
            ControlType.LOOK, ControlType.DEAD_ZONE -> false   // look movement is handled in onTouchEvent
        }
    }

    private fun onUp(c: Control, pid: Int, x: Float, y: Float, heldMs: Long): Boolean {
        when (c.type) {
            ControlType.STICK -> {
                // Captures the movement bits before clearing them, so counter-strafe knows which
                // direction was held.
                val awayMask = buttons and MOVEMENT_MASK
                // pointerStartTimeMs + heldMs equals the release's event time, so the run length
                // is measured at the lift.
                val runDurationMs = stickRunTimer.durationAt(pointerStartTimeMs[pid] + heldMs)
                stickRunTimer.reset()
                buttons = buttons and MOVEMENT_MASK.inv()
                stickDx = 0f
                stickDy = 0f
                if (stickPointerId == pid) stickPointerId = -1
                // The press-to-release interval is the authoritative run length.
                if (c.counterStrafe) counterStrafePulse.start(awayMask, runDurationMs)
                return true
            }
            ControlType.WEAPON_SWIPE -> {
                pressed.remove(c.id)
                // The swipe vector is the release point minus the touch-down point.
                queueWeaponGesture(c, x - pointerStartX[pid], y - pointerStartY[pid])
                return true
            }
            ControlType.GRENADE_SWIPE -> {
                pressed.remove(c.id)
                // The grenade is chosen again from the release point rather than taken from the
                // hover state; with no choice past the threshold, NUM4 is pulsed.
                val hovered = ControlGestures.grenadeAction(
                    x - pointerStartX[pid],
                    y - pointerStartY[pid],
                    gestureThreshold(c),
                )
                grenadeHover = null
                pulseAction(hovered ?: Action.NUM4)
                resetScopeState()
                return true
            }
            ControlType.BUTTON -> {
                val action = c.action
                pressed.remove(c.id)
                if (action == null) return false
                when (c.pressMode) {
                    PressMode.TOGGLE, PressMode.AIM_TAP -> Unit
                    PressMode.AIM_HOLD -> closeScope()
                    PressMode.AIM_MIXED -> {
                        // Only a long press that began at hip fire closes the scope. A short
                        // press, or one that started zoomed, keeps the step that onDown advanced
                        // to.
                        if (pointerStartScopeStep[pid] == 0 && heldMs >= MIXED_HOLD_MS) closeScope()
                    }
                    PressMode.HOLD -> {
                        buttons = buttons and action.mask.inv()
                        if (action == Action.MOUSE2) ads = false
                    }
                }
                return true
            }
            ControlType.LOOK, ControlType.DEAD_ZONE -> return false
        }
    }

    /**
     * A release inside the threshold radius counts as a tap. Otherwise ControlGestures maps the
     * direction to a slot action, and a null result sends nothing.
     */
    private fun queueWeaponGesture(c: Control, dx: Float, dy: Float) {
        val threshold = gestureThreshold(c)

        if (hypot(dx, dy) < threshold) {
            pulseReloadOrInspect()
            return
        }

        val action = ControlGestures.weaponAction(dx, dy, threshold) ?: return
        pulseAction(action)
        resetScopeState()
    }

    // Keep a usable drag distance on large controls without making small controls
    // impossible to trigger by a short, precise swipe.
    private fun gestureThreshold(c: Control): Float =
        max(24f * resources.displayMetrics.density, c.size * vh * 0.22f)

    /**
     * Uses the same displacement from the down point and the same threshold as the release in
     * onUp.
     */
    private fun updateGrenadeHover(c: Control, pid: Int, x: Float, y: Float): Boolean {
        val hovered = ControlGestures.grenadeAction(
            x - pointerStartX[pid],
            y - pointerStartY[pid],
            gestureThreshold(c),
        )
        // Redraw only when the selected action changes, never for every pointer move.
        if (hovered == grenadeHover) return false
        grenadeHover = hovered
        return true
    }

    // Drops every finger-held input; toggled buttons stay on.
    private fun releaseAllHeld() {
        pressed.clear()
        stickRunTimer.reset()
        stickDx = 0f; stickDy = 0f; stickPointerId = -1
        grenadeHover = null
        counterStrafePulse.cancel()
        // Rebuilt from scratch: only the actions of toggled controls are set again.
        buttons = 0
        for (c in layout.controls) {
            if (toggled.contains(c.id)) c.action?.let { buttons = buttons or it.mask }
        }
        resetScopeState()
    }

    /**
     * A new stick touch cancels any counter-strafe still running and restarts run timing before
     * the first deflection is applied.
     */
    private fun beginStick(c: Control, pid: Int, x: Float, y: Float): Boolean {
        counterStrafePulse.cancel()
        stickRunTimer.reset()
        stickPointerId = pid
        if (c.stickMode == StickMode.TOUCH_CENTER) {
            stickOriginX = x
            stickOriginY = y
        } else {
            stickOriginX = c.cx * vw
            stickOriginY = c.cy * vh
        }
        stickDx = 0f; stickDy = 0f
        // In TOUCH_CENTER mode the first offset is zero, so the down itself sets no direction.
        return updateStick(c, pid, x, y, pointerStartTimeMs[pid])
    }

    /**
     * Replays every batched sample in order with its millisecond time, so the run timer sees each
     * direction change.
     */
    private fun updateStickSamples(c: Control, pid: Int, event: MotionEvent, index: Int): Boolean {
        var changed = false
        for (sample in 0 until event.historySize) {
            if (updateStick(c, pid, event.getHistoricalX(index, sample), event.getHistoricalY(index, sample), event.getHistoricalEventTime(sample))) changed = true
        }
        return updateStick(c, pid, event.getX(index), event.getY(index), event.eventTime) || changed
    }

    private fun updateStick(c: Control, pid: Int, x: Float, y: Float, eventTimeMs: Long): Boolean {
        // Touches other than the one that started the stick are ignored.
        if (pid != stickPointerId) return false
        val r = c.size * vh / 2f
        var dx = x - stickOriginX
        var dy = y - stickOriginY
        val d = hypot(dx, dy)
        val beforeMask = buttons and MOVEMENT_MASK
        // The dead zone is 22% of the radius: with r 100 px, a 20 px offset sets nothing and a 30
        // px offset moves.
        val dir = if (d > r * 0.22f) {
            // Clamp to the circle so diagonal motion cannot exceed straight-line speed.
            if (d > r) { dx = dx / d * r; dy = dy / d * r }
            var mask = 0
            // Each axis needs more than 0.4 × the other axis. Offset (50, -30) sets W and D; (50,
            // -10) sets only D.
            if (abs(dy) > abs(dx) * 0.4f) mask = mask or (if (dy < 0) Action.W.mask else Action.S.mask)
            if (abs(dx) > abs(dy) * 0.4f) mask = mask or (if (dx < 0) Action.A.mask else Action.D.mask)
            // A near-center thumb asks the game to walk; full deflection runs.
            if (d / r < c.walkThreshold) mask = mask or Action.LSHIFT.mask
            stickDx = dx; stickDy = dy
            mask
        } else { stickDx = 0f; stickDy = 0f; 0 }
        // Running means at least one direction bit without LSHIFT.
        stickRunTimer.update(
            (dir and MOVE_MASK) != 0 && (dir and Action.LSHIFT.mask) == 0,
            eventTimeMs,
        )
        buttons = (buttons and MOVEMENT_MASK.inv()) or dir   // only movement ever changes
        // True only when the movement bits differ from before, so sends happen on direction or
        // walk changes.
        return beforeMask != dir
    }

    /**
     * Scales normalised deltas by the counts-per-cm value and a speed-dependent acceleration
     * factor. Speed is normalised distance over elapsed time: 0.05 over 5 ms gives 10 per second.
     * Gaps of zero or over 100 ms use speed 0.
     */
    private fun applyLook(dxPx: Float, dyPx: Float, elapsedNanos: Long) {
        val normalizedX = inputNormalizer.normalizeX(dxPx)
        val normalizedY = inputNormalizer.normalizeY(dyPx)
        val countsPerCm = sens.touchCountsPerCm()
        // Speed is only meaningful for short, ordered sample gaps.
        val elapsedSeconds = elapsedNanos / NANOS_PER_SECOND
        val cmPerSecond = if (elapsedSeconds > 0.0 && elapsedSeconds <= 0.1) {
            (hypot(normalizedX, normalizedY) / elapsedSeconds).toFloat()
        } else {
            0f
        }
        val acceleration = sens.touchAccelerationFactor(cmPerSecond)
        addCounts(
            normalizedX * countsPerCm * acceleration,
            normalizedY * countsPerCm * acceleration,
        )
    }

    /**
     * Scales counts into Proto.SUB units and floors them. With a scale of 4, 0.3 counts gives 1.2,
     * so 1 is sent and 0.2 carried. Negative values carry the same way: -1.2 sends -2 and keeps
     * 0.8.
     */
    private fun addCounts(cx: Double, cy: Double) {
        val scale = Proto.SUB.toDouble()
        val x = cx * scale + fracX
        val y = cy * scale + fracY
        val ix = floor(x)
        val iy = floor(y)
        fracX = x - ix
        fracY = y - iy
        // Carry the fractional remainder into the next sample so no count is lost.
        sender.addMotionSub(ix.toLong(), iy.toLong())
    }

    private fun addCounts(cx: Float, cy: Float) = addCounts(cx.toDouble(), cy.toDouble())

    // Publishes the current buttons and ADS flag and sends immediately.
    private fun pushState() {
        // The sender receives the full button mask and the ADS flag on every call, not a
        // difference.
        sender.buttons = buttons
        sender.flags = if (ads) Proto.FLAG_ADS else 0
        sender.sendNow()
    }

    // -- gyro ----------------------------------------------------------------

    override fun onSensorChanged(e: SensorEvent) {
        // Ignores other sensors and does nothing while gyro mode is OFF.
        if (e.sensor.type != Sensor.TYPE_GYROSCOPE || sens.gyroMode == GyroMode.OFF) return
        // In landscape, rotation about sensor X turns the view horizontally.
        // ROTATION_270 reverses both mounted axes.
        val needsGyro = sens.gyroMode != GyroMode.ADS_ONLY || ads
        if (!needsGyro) { gyroLastNs = e.timestamp; return }   // reset the clock; no stale jump

        // First sample after a reset only sets the reference time.
        if (gyroLastNs == 0L) { gyroLastNs = e.timestamp; return }
        val dt = (e.timestamp - gyroLastNs) / 1e9f      // seconds
        gyroLastNs = e.timestamp
        if (dt <= 0f || dt > 0.1f) return               // first sample or a pause: discard, no jump

        val rotationSign = if (displayRotation == Surface.ROTATION_270) -1f else 1f
        // values[0] drives yaw and negated values[1] drives pitch, both flipped together for
        // ROTATION_270.
        val rawYaw = e.values[0] * rotationSign
        val rawPitch = -e.values[1] * rotationSign
        val yaw = if (sens.gyroInvertH) -rawYaw else rawYaw
        val pitch = if (sens.gyroInvertV) -rawPitch else rawPitch

        // Gyro rates are in radians per second, so dt × 57.29578 gives degrees turned: 1 rad/s for
        // 10 ms is about 0.573 degrees.
        val deg = dt * 57.29578f
        // Counts per phone degree times the ADS-dependent ratio; pitch is further scaled by
        // verticalRatio.
        val gk = sens.gyroRatio(ads) * AimMath.FIXED_GYRO_COUNTS_PER_PHONE_DEGREE
        addCounts(yaw * deg * gk, pitch * deg * gk * sens.verticalRatio)
        pushState()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // -- drawing -------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        // Controls are drawn in list order, so later controls paint over earlier ones.
        for (c in layout.controls) {
            if (!isControlVisible(c)) continue
            when (c.type) {
                ControlType.DEAD_ZONE -> Unit
                ControlType.LOOK -> Unit
                ControlType.STICK -> drawStick(canvas, c)
                ControlType.WEAPON_SWIPE -> drawWeaponSwipe(canvas, c)
                ControlType.GRENADE_SWIPE -> drawGrenadeSwipe(canvas, c)
                ControlType.BUTTON -> drawButton(canvas, c)
            }
        }
        if (showHud) drawHud(canvas)
    }

    private fun drawButton(canvas: Canvas, c: Control) {
        val r = c.size * vh / 2f
        val cx = c.cx * vw; val cy = c.cy * vh
        // A MOUSE2 button also shows as active whenever ADS is on, including zoom set by aim
        // modes.
        val active = pressed.contains(c.id) || toggled.contains(c.id) ||
            (c.action == Action.MOUSE2 && ads)
        // Each control owns its custom opacity. Active presentation may brighten it
        // but must not silently replace the saved transparency setting.
        val alpha = ((if (active) 0.85f else c.opacity) * 255f).roundToInt().coerceIn(0, 255)
        // Active buttons get a warm tint, and idle ones use a neutral grey.
        fill.color = Color.argb(alpha, if (active) 255 else 235, 235, if (active) 200 else 235)
        // The fill is 28% of the outline alpha: opacity 0.5 gives alpha 128 and a fill alpha of
        // 36.
        fill.alpha = (alpha * 0.28f).roundToInt()
        canvas.drawCircle(cx, cy, r, fill)
        stroke.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawCircle(cx, cy, r, stroke)
        if (c.label.isNotEmpty()) {
            text.alpha = alpha
            // Label size follows the radius but is capped at 5% of the view height.
            text.textSize = (r * 0.52f).coerceAtMost(vh * 0.05f)
            canvas.drawText(c.label, cx, cy + text.textSize * 0.35f, text)
        }
    }

    private fun drawStick(canvas: Canvas, c: Control) {
        val r = c.size * vh / 2f
        // While a thumb drives the stick the ring is drawn at the touch origin; otherwise it is
        // drawn at the resting centre.
        val ox = if (stickPointerId >= 0) stickOriginX else c.cx * vw
        val oy = if (stickPointerId >= 0) stickOriginY else c.cy * vh
        val alpha = (c.opacity * 255f).roundToInt().coerceIn(0, 255)
        stroke.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawCircle(ox, oy, r, stroke)
        fill.color = Color.WHITE; fill.alpha = (alpha * 0.55f).roundToInt()
        // The knob sits at the clamped offset, so it stays inside the ring.
        canvas.drawCircle(ox + stickDx, oy + stickDy, r * 0.34f, fill)
    }

    private fun drawWeaponSwipe(canvas: Canvas, c: Control) {
        val r = c.size * vh / 2f
        val cx = c.cx * vw
        val cy = c.cy * vh
        val active = pressed.contains(c.id)
        // Active controls brighten to 0.85 opacity; idle ones keep their saved opacity.
        val labelAlpha = ((if (active) 0.85f else c.opacity) * 255f).roundToInt().coerceIn(0, 255)

        fill.color = Color.WHITE
        fill.alpha = (labelAlpha * 0.24f).roundToInt()
        canvas.drawCircle(cx, cy, r, fill)

        stroke.color = Color.argb(labelAlpha, 255, 255, 255)
        canvas.drawCircle(cx, cy, r, stroke)

        text.alpha = labelAlpha
        text.textSize = (r * 0.20f).coerceAtMost(vh * 0.033f)
        canvas.drawText("БОМБА ↑", cx, cy - r * 0.50f, text)
        canvas.drawText("АВТО ↓", cx, cy + r * 0.62f, text)
        canvas.drawText("← НОЖ", cx - r * 0.48f, cy + text.textSize * 0.32f, text)
        canvas.drawText("ПИСТ →", cx + r * 0.48f, cy + text.textSize * 0.32f, text)

        text.textSize = (r * 0.16f).coerceAtMost(vh * 0.026f)
        canvas.drawText("тап R/F · свайп = слот", cx, cy + r * 0.25f, text)
    }

    private fun drawGrenadeSwipe(canvas: Canvas, c: Control) {
        val r = c.size * vh / 2f
        val cx = c.cx * vw
        val cy = c.cy * vh
        val active = pressed.contains(c.id)
        val alpha = ((if (active) 0.92f else c.opacity) * 255f).roundToInt().coerceIn(0, 255)

        fill.color = Color.WHITE
        fill.alpha = (alpha * 0.24f).roundToInt()
        canvas.drawCircle(cx, cy, r, fill)

        stroke.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawCircle(cx, cy, r, stroke)

        text.alpha = alpha
        text.textSize = (r * 0.34f).coerceAtMost(vh * 0.028f)
        canvas.drawText("ГРАН", cx, cy + text.textSize * 0.35f, text)

        // The four choices are drawn only while the control is pressed.
        if (!active) return

        // Choices sit 1.75 radii from the centre in four directions. This drawing does not decide
        // the pick; ControlGestures.grenadeAction does.
        val choiceOffset = r * 1.75f
        val choiceRadius = r * 0.54f

        drawGrenadeChoice(canvas, cx - choiceOffset, cy, choiceRadius, "FLASH", Action.GRENADE_FLASH, alpha)
        drawGrenadeChoice(canvas, cx, cy - choiceOffset, choiceRadius, "FIRE", Action.GRENADE_FIRE, alpha)
        drawGrenadeChoice(canvas, cx + choiceOffset, cy, choiceRadius, "SMOKE", Action.GRENADE_SMOKE, alpha)
        drawGrenadeChoice(canvas, cx, cy + choiceOffset, choiceRadius, "HE", Action.GRENADE_HE, alpha)
    }

    private fun drawGrenadeChoice(
        canvas: Canvas,
        x: Float,
        y: Float,
        r: Float,
        label: String,
        action: Action,
        alpha: Int,
    ) {
        val hovered = grenadeHover == action

        // The hovered choice is filled orange at 72% alpha, and the others are white at 24%.
        fill.color = if (hovered) Color.rgb(255, 185, 70) else Color.WHITE
        fill.alpha = (alpha * if (hovered) 0.72f else 0.24f).roundToInt()
        canvas.drawCircle(x, y, r, fill)

        stroke.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawCircle(x, y, r, stroke)

        text.alpha = alpha
        text.textSize = (r * 0.52f).coerceAtMost(vh * 0.024f)
        canvas.drawText(label, x, y + text.textSize * 0.35f, text)
    }

    private fun drawHud(canvas: Canvas) {
        // First line: link type and timing, or a lost-link notice.
        val linkAlive = sender.linkAlive()
        val line1 = if (linkAlive) {
            buildString {
                append(if (sender.wifiMode) "Wi-Fi" else "USB")
                append("  RTT ").append(String.format("%.1f", sender.rttUs / 1_000.0)).append(" мс")
                append("  джиттер ").append(String.format("%.1f", sender.jitterUs / 1_000.0)).append(" мс")
                append("  очередь ").append(String.format("%.1f", sender.localQueueUs / 1_000.0)).append(" мс")
                if (sender.droppedQueueStates > 0) {
                    append("  переполнение ").append(sender.droppedQueueStates)
                }
            }
        } else {
            "СВЯЗЬ ПОТЕРЯНА"
        }
        // Highlight high jitter or local queueing while on Wi-Fi.
        val wifiWarning = sender.wifiMode &&
            (sender.jitterUs > 4_000 || sender.localQueueUs > 4_000)
        hud.color = when {
            !linkAlive -> Color.argb(230, 255, 110, 110)
            wifiWarning -> Color.argb(220, 255, 205, 90)
            else -> Color.argb(160, 120, 255, 140)
        }
        canvas.drawText(line1, vw * 0.02f, vh * 0.06f, hud)

        // Second line: density source and the current input mapping values.
        val measuredDensity = inputNormalizer.density
        // Ruler override wins, then the resolution-scaled DPI, then plain DPI.
        val densityMode = when {
            sens.pxPerCmOverride > 0f -> "линейка"
            screenInfo.density.usedResolutionScale -> "DPI×разрешение"
            else -> "DPI"
        }
        val line2 = buildString {
            append("ФИКСИРОВАННЫЙ СВАЙП  ")
            append(densityMode).append("  ")
            append(String.format("%.1f", measuredDensity.pxPerCmX)).append(" px/см  ")
            append(String.format("%.1f", AimMath.FIXED_TOUCH_COUNTS_PER_CM)).append(" отсч./см  ")
            append("ADS ").append(if (ads) "ON" else "OFF").append(" (не влияет)  ")
            append("сглаж. ").append(String.format("%.2f", sender.smoothingLevel / 100f)).append("  ")
            append("WINDOWS NEUTRAL ✓")
        }
        hud.color = Color.argb(135, 210, 220, 240)
        canvas.drawText(line2, vw * 0.02f, vh * 0.095f, hud)
        canvas.drawText(videoStatus, vw * 0.02f, vh * 0.13f, hud)
        // Touch statistics refresh only from this draw pass, so they update only while the HUD is
        // shown.
        refreshTouchDiagnostics()
        // The touch line turns amber while the batching warning from the last accepted window is
        // set.
        if (hudTouchWarning) hud.color = Color.argb(220, 255, 205, 90)
        canvas.drawText(hudTouchLine, vw * 0.02f, vh * 0.165f, hud)
    }
}
