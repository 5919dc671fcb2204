package com.valnotix.touchbridge

import kotlin.math.ceil

/**
 * Pure scaling heuristic: the returned size ≥ the container on both axes, a
 * uniform scale, preserves the aspect of the original.
 */
fun centerCropSize(sourceWidth: Int, sourceHeight: Int,
                   containerWidth: Int, containerHeight: Int): Pair<Int, Int> {
    if (sourceWidth <= 0 || sourceHeight <= 0
        || containerWidth <= 0 || containerHeight <= 0) {
        return 0 to 0
    }
    val videoRatio = sourceWidth.toDouble() / sourceHeight
    val containerRatio = containerWidth.toDouble() / containerHeight
    // Example: 1920x1080 in 1000x1000 gives ratios 1.0 < 1.78, so the else branch yields
    // ceil(1777.8) = 1778 by 1000.
    return if (containerRatio >= videoRatio) {
        // The container is wider than the video => we cover the width,
        // the height goes beyond the borders.
        val h = containerWidth.toDouble() / videoRatio
        // ceil keeps the overflowing side from rounding below the container.
        containerWidth to ceil(h).toInt()
    } else {
        val w = containerHeight.toDouble() * videoRatio
        ceil(w).toInt() to containerHeight
    }
}

/**
 * Only the chosen axis matches the container; the other may fall short of it. Example: FIT_WIDTH,
 * 1920x1080 into width 1080 gives height ceil(607.5) = 608.
 */
fun videoScaleSize(sourceWidth: Int, sourceHeight: Int,
                   containerWidth: Int, containerHeight: Int,
                   mode: VideoScaleMode): Pair<Int, Int> {
    if (sourceWidth <= 0 || sourceHeight <= 0
        || containerWidth <= 0 || containerHeight <= 0) {
        return 0 to 0
    }
    val videoRatio = sourceWidth.toDouble() / sourceHeight
    return when (mode) {
        VideoScaleMode.FIT_WIDTH -> containerWidth to
            ceil(containerWidth.toDouble() / videoRatio).toInt()
        VideoScaleMode.FIT_HEIGHT -> ceil(containerHeight.toDouble() * videoRatio).toInt() to
            containerHeight
    }
}
