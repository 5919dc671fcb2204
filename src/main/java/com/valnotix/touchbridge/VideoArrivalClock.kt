/*
 * Estimates how much later than the best recent arrival a frame came in. The offset is receive
 * time minus the frame timestamp, and the deque keeps rising offsets, so its head is the minimum
 * over the last windowUs of timestamps. The result, in microseconds, stays 0 until windowUs has
 * passed since the first frame.
 */
package com.valnotix.touchbridge

class VideoArrivalClock(private val windowUs: Long = 500_000) {
    private data class Sample(val timestampUs: Long, val offsetNs: Long)

    private val rollingMinima = ArrayDeque<Sample>()
    private var firstTimestampUs = Long.MIN_VALUE

    fun observe(timestampUs: Long, receivedAtNs: Long): Long {
        val offsetNs = receivedAtNs - timestampUs * 1_000L
        if (firstTimestampUs == Long.MIN_VALUE) {
            firstTimestampUs = timestampUs
        }

        while (rollingMinima.lastOrNull()?.offsetNs?.let { it >= offsetNs } == true) {
            rollingMinima.removeLast()
        }
        rollingMinima += Sample(timestampUs, offsetNs)

        val oldestTimestampUs = timestampUs - windowUs
        while (rollingMinima.firstOrNull()?.timestampUs?.let { it < oldestTimestampUs } == true) {
            rollingMinima.removeFirst()
        }

        val warmedUp = timestampUs - firstTimestampUs >= windowUs
        val baselineNs = rollingMinima.firstOrNull()?.offsetNs ?: offsetNs
        // For example, ts 0 received at 10 ms gives an offset of 10 ms, and ts 500000 received at
        // 520 ms gives 20 ms, so the result is 10000 µs.
        return if (warmedUp) ((offsetNs - baselineNs) / 1_000L).coerceAtLeast(0L) else 0L
    }
}
