/*
 * Turns touch swipe offsets into actions and supplies the inputs for counter-strafing. Both swipe
 * resolvers reject an offset shorter than the threshold, then pick the dominant axis. The
 * counter-strafe helpers build a bitmask of opposite keys from a held movement mask, and draw
 * random delay and duration values in nanoseconds from the millisecond bounds.
 */
package com.valnotix.touchbridge

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Touch-gesture math: swipe direction resolution and counter-strafe helpers.
 */
object ControlGestures {
    private const val NANOS_PER_MS = 1_000_000L

    const val COUNTER_STRAFE_DELAY_MIN_MS = 12L
    const val COUNTER_STRAFE_DELAY_MAX_MS = 25L
    const val COUNTER_STRAFE_DURATION_MIN_MS = 21L
    const val COUNTER_STRAFE_DURATION_MAX_MS = 43L
    /**
     * The longest duration plus the longest delay plus 63 ms: 43 + 25 + 63 = 131 ms.
     */
    const val COUNTER_STRAFE_SHORT_PRESS_MAX_MS = COUNTER_STRAFE_DURATION_MAX_MS + COUNTER_STRAFE_DELAY_MAX_MS + 63L

    /** Winner from a grenade swipe: up fire, down HE, left flash, right smoke. */
    fun grenadeAction(dx: Float, dy: Float, threshold: Float): Action? {
        if (hypot(dx, dy) < threshold) return null
        // Ties go to the horizontal axis: dx = -3, dy = 3 with threshold 1 gives GRENADE_FLASH.
        return if (abs(dx) >= abs(dy)) {
            if (dx < 0f) Action.GRENADE_FLASH else Action.GRENADE_SMOKE
        } else {
            if (dy < 0f) Action.GRENADE_FIRE else Action.GRENADE_HE
        }
    }

    /** Winner from a weapon swipe; null below the threshold. */
    fun weaponAction(dx: Float, dy: Float, threshold: Float): Action? {
        if (hypot(dx, dy) < threshold) return null
        return if (abs(dx) >= abs(dy)) {
            if (dx < 0f) Action.NUM3 else Action.NUM2
        } else {
            if (dy < 0f) Action.NUM5 else Action.NUM1
        }
    }

    /** Keys opposite to each held direction, skipping axes where both directions are held. */
    fun oppositeMovementMask(movement: Int): Int {
        val w = movement and Action.W.mask != 0
        val a = movement and Action.A.mask != 0
        val s = movement and Action.S.mask != 0
        val d = movement and Action.D.mask != 0
        var opposite = 0
        // Holding W and A gives S or D, while holding both W and S adds nothing for that axis.
        if (w && !s) opposite = opposite or Action.S.mask
        if (s && !w) opposite = opposite or Action.W.mask
        if (a && !d) opposite = opposite or Action.D.mask
        if (d && !a) opposite = opposite or Action.A.mask
        return opposite
    }

    /**
     * nextLong excludes its upper bound, so the + 1 makes the maximum inclusive: 12,000,000 to
     * 25,000,000 ns.
     */
    fun randomCounterStrafeDelayNs(random: Random = Random.Default): Long =
        random.nextLong(
            COUNTER_STRAFE_DELAY_MIN_MS * NANOS_PER_MS,
            COUNTER_STRAFE_DELAY_MAX_MS * NANOS_PER_MS + 1L,
        )

    fun randomCounterStrafeDurationNs(random: Random = Random.Default): Long =
        random.nextLong(
            COUNTER_STRAFE_DURATION_MIN_MS * NANOS_PER_MS,
            COUNTER_STRAFE_DURATION_MAX_MS * NANOS_PER_MS + 1L,
        )
}
