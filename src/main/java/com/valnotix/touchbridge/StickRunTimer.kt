/*
 * Measures how long running has lasted: update keeps the first running event time and clears it
 * once running stops, and durationAt counts from it. After a start at 1000, durationAt(1800) gives
 * 800; it gives 0 before any start or for an earlier time.
 */
package com.valnotix.touchbridge

import kotlin.ranges.coerceAtLeast

class StickRunTimer {
    private var startedAtMs: Long? = null

    fun update(isRunning: Boolean, eventTimeMs: Long) {
        if (!isRunning) {
            reset()
            return
        }
        if (startedAtMs == null) startedAtMs = eventTimeMs
    }

    fun durationAt(eventTimeMs: Long): Long {
        val startedAt = startedAtMs ?: return 0L
        return (eventTimeMs - startedAt).coerceAtLeast(0L)
    }

    fun reset() {
        startedAtMs = null
    }
}
