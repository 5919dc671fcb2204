package com.valnotix.touchbridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import kotlin.math.ceil

/**
 * SurfaceView that centres the stream and scales it uniformly (without
 * stretching) to the container by changing the view size.
 * Mode FIT_WIDTH matches the container width exactly; FIT_HEIGHT matches
 * the container height exactly.
 */
class CenterCropSurfaceView(context: Context,
                            private val scaleMode: VideoScaleMode = VideoScaleMode.FIT_WIDTH)
    : SurfaceView(context) {

    /**
     * A 16:9 ratio applies until setVideoSize receives positive dimensions.
     */
    private var videoWidth = 16
    private var videoHeight = 9

    @SuppressLint("NewApi")
    fun setVideoSize(width: Int, height: Int) {
        // Non-positive sizes are ignored, keeping the previous ratio and buffer size.
        if (width <= 0 || height <= 0) return
        videoWidth = width
        videoHeight = height
        // The surface buffer is allocated with exactly the video dimensions.
        holder.setFixedSize(width, height)
        // Posted so the parent is laid out first; a parent of size 0 makes updateCrop return
        // without changes.
        post {
            val container = parent as? View
            updateCrop(container?.width ?: 0, container?.height ?: 0)
        }
    }

    @SuppressLint("NewApi")
    fun setVideoFrameRate(framesPerSecond: Int) {
        // Surface.setFrameRate exists only from API 30 (R); older devices get no frame-rate hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val surface = holder.surface
            if (surface.isValid) {
                surface.setFrameRate(framesPerSecond.toFloat(),
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
            }
        }
    }

    /** Call with the parent size on container layout. */
    fun updateCrop(containerWidth: Int, containerHeight: Int) {
        val (newW, newH) = videoScaleSize(
            videoWidth, videoHeight, containerWidth, containerHeight, scaleMode)
        // A zero size means an input dimension was missing, so the current layout stays.
        if (newW <= 0 || newH <= 0) return
        val current = layoutParams as? FrameLayout.LayoutParams
        // Only the size is compared, not the gravity.
        if (current == null || current.width != newW || current.height != newH) {
            // Assigning layoutParams requests a new layout, so this happens only when the size
            // differs.
            layoutParams = FrameLayout.LayoutParams(newW, newH, Gravity.CENTER)
        }
    }
}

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
