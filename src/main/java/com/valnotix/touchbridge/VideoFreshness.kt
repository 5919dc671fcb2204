/*
 * Frame-timing limits for the render-or-drop choice. At 60 FPS a frame lasts 16666 µs, the decode
 * backlog limit is 24999 µs and the transport limit is 49998 µs; an fps below 1 counts as 1.
 */
package com.valnotix.touchbridge

internal fun videoFrameDurationUs(fps: Int): Long {
    return 1_000_000L / fps.coerceAtLeast(1)
}

internal fun maximumRenderableVideoBacklogUs(frameDurationUs: Long): Long {
    // About 1.5 frames interval of jitter tolerance at any video FPS.
    return frameDurationUs * 3 / 2
}

internal fun maximumRenderableTransportBacklogUs(frameDurationUs: Long): Long {
    return frameDurationUs * 3
}

internal fun shouldRenderVideoFrame(
    latestReceivedTimestampUs: Long,
    frameTimestampUs: Long,
    frameDurationUs: Long,
    transportBacklogUs: Long = 0
): Boolean {
    // Long.MIN_VALUE means no frame has been received yet, so the frame is shown.
    if (latestReceivedTimestampUs == Long.MIN_VALUE) {
        return true
    }
    return (latestReceivedTimestampUs - frameTimestampUs <=
        maximumRenderableVideoBacklogUs(frameDurationUs)) && (
            transportBacklogUs <= maximumRenderableTransportBacklogUs(frameDurationUs)
        )
}
