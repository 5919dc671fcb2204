/*
 * Tests the pure rules behind screen density, calibration confidence, swipe gestures,
 * counter-strafe pulses and video timing and sizing as plain JUnit, with no Robolectric runner.
 * The density() and assess() helpers default to a consistent portrait 1080x2400 phone, so each
 * assertion changes only the input it is about. GestureRulesTest gives CounterStrafePulse a
 * scheduler that only records tasks and a sink that only records masks. The test then runs the
 * tasks by hand, so timing is stepped exactly and never waited for.
 */
package com.valnotix.touchbridge

import org.junit.Assert.assertEquals
import org.junit.Test

class MetricsRulesTest {
    /**
     * The defaults are 420 dpi on both axes, no override (0) and equal logical and physical sizes;
     * results are in pixels per centimetre, so 420 dpi gives 420 / 2.54 ≈ 165.4.
     */
    private fun density(
        rawX: Float = 420f, rawY: Float = 420f, fallback: Float = 420f,
        logical: Pair<Int, Int> = 1080 to 2400, physical: Pair<Int, Int> = 1080 to 2400, override: Float = 0f,
    ) = DensityNormalizer.resolve(rawX, rawY, fallback, logical.first, logical.second, physical.first, physical.second, override)

    @Test
    fun densityTakesTheOverrideTheMappedAxesTheResolutionScaleOrAFallback() {
        // A positive override wins even over a resolution mismatch; it is taken as px/cm already
        // (80 stays 80) and no resolution scale is reported.
        assertEquals(AxisDensity(80f, 80f, false), density(override = 80f, logical = 1080 to 2400, physical = 1440 to 3200))
        // A NaN override is ignored, and the raw dpi is converted to px/cm instead.
        assertEquals(AxisDensity(420f / 2.54f, 420f / 2.54f, false), density(override = Float.NaN))
        // A landscape window on a panel reported in portrait swaps the physical axes.
        val swapped = density(rawX = 400f, rawY = 440f, logical = 2400 to 1080, physical = 1080 to 2400)
        // Here rawY (440) becomes the X density and rawX (400) the Y density.
        assertEquals(AxisDensity(440f / 2.54f, 400f / 2.54f, false), swapped)
        // A physical width of 1440 drawn at a logical 1080 is a 0.75 scale, so 165.35 × 0.75 ≈
        // 124.0 px/cm, and the flag records that the scale was applied.
        val scaled = density(logical = 1080 to 2400, physical = 1440 to 3200)
        assertEquals(420f / 2.54f * 0.75f, scaled.pxPerCmX, 1e-3f)
        assertEquals(true, scaled.usedResolutionScale)
        // With one raw axis NaN and the other at an absurd 10,000 dpi, both axes take the
        // fallback: 400 / 2.54 ≈ 157.5 px/cm.
        assertEquals(AxisDensity(400f / 2.54f, 400f / 2.54f, false), density(rawX = Float.NaN, rawY = 10_000f, fallback = 400f))
        // With raw and fallback densities all zero, both axes get a last-resort 100 px/cm.
        assertEquals(AxisDensity(100f, 100f, false), density(rawX = 0f, rawY = 0f, fallback = 0f))
    }

    @Test
    fun calibrationConfidenceSubtractsEachFailedCheck() {
        // The defaults (400 dpi on both axes, a 420 fallback and matching sizes) pass every check,
        // so the score is 100 with the single reason metrics_consistent.
        fun assess(rawX: Float = 400f, rawY: Float = 400f, fallback: Float = 420f,
                   logical: Pair<Int, Int> = 1080 to 2400, physical: Pair<Int, Int> = 1080 to 2400) =
            DisplayCalibrationVerifier.assess(rawX, rawY, fallback, logical.first, logical.second, physical.first, physical.second)
        assertEquals(CalibrationConfidence(100, listOf("metrics_consistent")), assess())
        // A landscape logical size on a portrait physical size still counts as consistent, so axes
        // are paired regardless of orientation.
        assertEquals(CalibrationConfidence(100, listOf("metrics_consistent")), assess(logical = 2400 to 1080))
        // The costs are 55 for an invalid raw dpi (60), 50 for a 15% axis difference (400 against
        // 460) and 10 for a 10% one (400 against 440). A differing X scale (1440 against 1080)
        // costs 20. A missing dimension costs 30, as does 1000 dpi, which makes the panel
        // implausibly small (1.08 by 2.4 inches). An infinite fallback costs 5. A failing check
        // replaces the metrics_consistent reason.
        assertEquals(CalibrationConfidence(45, listOf("raw_dpi_invalid")), assess(rawX = 60f))
        assertEquals(CalibrationConfidence(50, listOf("axis_dpi_mismatch")), assess(rawY = 460f))
        assertEquals(CalibrationConfidence(90, listOf("axis_dpi_slight_mismatch")), assess(rawY = 440f))
        assertEquals(CalibrationConfidence(80, listOf("resolution_scale_mismatch")), assess(physical = 1440 to 2400))
        assertEquals(CalibrationConfidence(70, listOf("display_dimensions_missing")), assess(logical = 0 to 2400))
        assertEquals(CalibrationConfidence(70, listOf("physical_size_implausible")), assess(rawX = 1000f, rawY = 1000f))
        assertEquals(CalibrationConfidence(95, listOf("fallback_density_invalid")), assess(fallback = Float.POSITIVE_INFINITY))
        // 100 - 50 - 20 - 30 - 5 is clamped to 0.
        assertEquals(0, assess(rawX = 80f, rawY = 1200f, fallback = 0f, physical = 100 to 100).score)
    }
}

class GestureRulesTest {
    @Test
    fun swipesPickTheDominantDirectionWithTiesGoingHorizontal() {
        // weaponAction(dx, dy, threshold): a swipe exactly at the threshold (10 of 10) counts, and
        // one just below it (9.9) gives null.
        assertEquals(Action.NUM2, ControlGestures.weaponAction(10f, 0f, 10f))
        assertEquals(null, ControlGestures.weaponAction(9.9f, 0f, 10f))
        // Left gives NUM3, up (negative y) NUM5 and down NUM1; the 20/20 diagonal is a tie, which
        // goes horizontal, so right gives NUM2.
        assertEquals(listOf(Action.NUM3, Action.NUM5, Action.NUM1, Action.NUM2),
            listOf(-20f to 5f, 5f to -20f, 5f to 20f, 20f to 20f).map { ControlGestures.weaponAction(it.first, it.second, 10f) })
        // The two ties go horizontal (left is a flash, right is smoke), up is fire and down is HE;
        // 3/3 is under the threshold and gives null.
        assertEquals(listOf(Action.GRENADE_FLASH, Action.GRENADE_SMOKE, Action.GRENADE_FIRE, Action.GRENADE_HE, null),
            listOf(-20f to 20f, 10f to 10f, 0f to -20f, 0f to 20f, 3f to 3f).map { ControlGestures.grenadeAction(it.first, it.second, 10f) })
    }

    @Test
    fun oppositeKeysSkipAnAxisHeldBothWays() {
        // Each held movement axis is mirrored: W+A gives S+D.
        assertEquals(Action.S.mask or Action.D.mask, ControlGestures.oppositeMovementMask(Action.W.mask or Action.A.mask))
        // W and S held together cancel the vertical axis, so only D's opposite, A, is pressed.
        assertEquals(Action.A.mask, ControlGestures.oppositeMovementMask(Action.W.mask or Action.S.mask or Action.D.mask))
        assertEquals(0, ControlGestures.oppositeMovementMask(Action.LSHIFT.mask))
    }

    /** A pulse driven by hand: scheduled tasks run only when the test runs them. */
    private val tasks = mutableListOf<Pair<Long, () -> Unit>>()
    /**
     * Each key change is recorded by its new mask (the second argument).
     */
    private val masks = mutableListOf<Int>()
    /**
     * The scheduler records each delay and task and returns a PendingInputTask that does nothing,
     * so tasks run only through runNext().
     */
    private val pulse = CounterStrafePulse({ delay, task -> tasks += delay to task; PendingInputTask { } }, { _, next -> masks += next })

    /**
     * Runs the oldest scheduled task and returns the delay it was scheduled with.
     */
    private fun runNext(): Long = tasks.removeAt(0).let { (delay, task) -> task(); delay }

    @Test
    fun shortRunsAndWalkingSendNoCounterStrafe() {
        // A run of 131 is one short of the 132 that triggers a pulse; walking (LSHIFT held) and W
        // with S together schedule nothing, even after a run of 500.
        pulse.start(Action.W.mask, 131, 1, 1)
        pulse.start(Action.W.mask or Action.LSHIFT.mask, 500, 1, 1)
        pulse.start(Action.W.mask or Action.S.mask, 500, 1, 1)
        assertEquals(listOf<Pair<Long, () -> Unit>>(), tasks)
        assertEquals(listOf<Int>(), masks)
    }

    @Test
    fun aLongRunPressesTheOppositeKeysAfterTheDelayThenReleasesThem() {
        // After the 15 ms delay the opposite key A is pressed, and 30 ms later it is released with
        // mask 0.
        pulse.start(Action.D.mask, 132, delayNs = 15_000_000, durationNs = 30_000_000)
        assertEquals(15_000_000L, runNext())
        assertEquals(listOf(Action.A.mask), masks)
        assertEquals(30_000_000L, runNext())
        assertEquals(listOf(Action.A.mask, 0), masks)
    }

    @Test
    fun cancelStopsAPendingPulse() {
        pulse.start(Action.W.mask, 400, 1, 1)
        // Cancelling before the first task runs turns that task into a no-op, so no mask is sent.
        pulse.cancel()
        runNext()
        assertEquals(listOf<Int>(), masks)
        pulse.start(Action.W.mask, 400, 1, 1)
        runNext()
        // A new start while the opposite key S is held releases it at once (mask 0), even though
        // this run of 10 is too short to pulse; the old release task that runs next sends nothing
        // more.
        pulse.start(Action.A.mask, 10, 1, 1)
        assertEquals(listOf(Action.S.mask, 0), masks)
        runNext()
        assertEquals(listOf(Action.S.mask, 0), masks)
    }

    @Test
    fun theRunTimerCountsFromTheFirstRunningEventUntilItStops() {
        val timer = StickRunTimer()
        // Before any running update the duration is 0 at any time.
        assertEquals(0L, timer.durationAt(1_000))
        timer.update(true, 100)
        // Later running events (180) don't move the start set by the first one (100), so at 250
        // the duration is 150.
        timer.update(true, 180)
        assertEquals(150L, timer.durationAt(250))
        // A time before the start gives 0, not a negative duration.
        assertEquals(0L, timer.durationAt(50))
        // A non-running update resets the timer, and the duration stays 0 afterwards.
        timer.update(false, 300)
        assertEquals(0L, timer.durationAt(400))
    }
}

class VideoRulesTest {
    @Test
    fun framesRenderUnlessTheyOrTheTransportLagBeyondTheirBacklogs() {
        // 1,000,000 / 60 = 16,666 µs by integer division; 0 fps gives a whole second and does not
        // divide by zero.
        val frame = videoFrameDurationUs(60)
        assertEquals(16_666L, frame)
        assertEquals(1_000_000L, videoFrameDurationUs(0))
        // The extreme values must not wrap into a drop: Long.MIN_VALUE against 0 renders even with
        // a Long.MAX_VALUE transport backlog.
        assertEquals(true, shouldRenderVideoFrame(Long.MIN_VALUE, 0, frame, transportBacklogUs = Long.MAX_VALUE))
        // A lag of 24,999 µs is 1.5 frames of 16,666 and still renders; one more microsecond drops
        // the frame. A transport backlog of 49,998 µs is exactly three frames and renders; 49,999
        // drops.
        assertEquals(true, shouldRenderVideoFrame(100_000 + 24_999, 100_000, frame, transportBacklogUs = 49_998))
        assertEquals(false, shouldRenderVideoFrame(100_000 + 25_000, 100_000, frame))
        assertEquals(false, shouldRenderVideoFrame(100_000, 100_000, frame, transportBacklogUs = 49_999))
    }

    @Test
    fun arrivalLagCountsOnlyAfterAWindowAgainstTheBestArrival() {
        val clock = VideoArrivalClock(windowUs = 100_000)
        // Arrival times are in nanoseconds with the pts added, so the arrival offsets are 10 ms,
        // 30 ms and then 13 ms; within the first 100,000 µs the clock only collects a baseline and
        // reports 0.
        assertEquals(0L, clock.observe(0, 10_000_000))
        assertEquals(0L, clock.observe(50_000, 50_000_000 + 30_000_000))
        // At pts 100,000 the window has passed, and 13 ms against the best 10 ms gives 3,000 µs of
        // lag.
        assertEquals(3_000L, clock.observe(100_000, 100_000_000 + 13_000_000))
        // The 10 ms best arrival has left the window; the baseline is now 13 ms.
        assertEquals(0L, clock.observe(160_000, 160_000_000 + 13_000_000))
    }

    @Test
    fun cropAndScaleSizesCoverOrFitTheContainer() {
        // The video is scaled to cover the container. Into 1000x1000 the height decides: 1920 ×
        // 1000/1080 ≈ 1777.8, rounded to 1778. Into 2400x1080 the width decides: 2400x1350.
        assertEquals(1778 to 1000, centerCropSize(1920, 1080, 1000, 1000))
        assertEquals(2400 to 1350, centerCropSize(1920, 1080, 2400, 1080))
        // A zero source dimension gives 0x0 instead of dividing by zero.
        assertEquals(0 to 0, centerCropSize(0, 1080, 2400, 1080))
        // FIT_WIDTH: 1080 / 1920 = 0.5625, so 1080 wide by 607.5 high, rounded to 608. FIT_HEIGHT:
        // 2000 / 1080 gives 3555.6, rounded to 3556 wide by 2000.
        assertEquals(1080 to 608, videoScaleSize(1920, 1080, 1080, 2000, VideoScaleMode.FIT_WIDTH))
        assertEquals(3556 to 2000, videoScaleSize(1920, 1080, 1080, 2000, VideoScaleMode.FIT_HEIGHT))
        // A negative container size gives 0x0.
        assertEquals(0 to 0, videoScaleSize(1920, 1080, 1080, -1, VideoScaleMode.FIT_HEIGHT))
        // Only the exact upper-case name matches; lower case and null both fall back to FIT_WIDTH.
        assertEquals(listOf(VideoScaleMode.FIT_HEIGHT, VideoScaleMode.FIT_WIDTH, VideoScaleMode.FIT_WIDTH),
            listOf("FIT_HEIGHT", "fit_height", null).map(VideoScaleMode::fromWire))
    }

    @Test
    fun only120FpsProfilesFallBackTo60() {
        // Profiles 2 and 4 are the 120 FPS ones, and they fall back to 1 and 3.
        assertEquals(listOf(false, true, false, true), (1..4).map(::is120FpsProfileMode))
        assertEquals(listOf(1, 3), listOf(2, 4).map(::sixtyFpsProfileMode))
    }
}
