/*
 * Maps a look value through piecewise-linear curves of (input, output) points. transferHint
 * interpolates within the matching segment and extrapolates from the end segments outside the
 * range. zoomHint divides the scoped curve's output by the hip curve's output at the same kind of
 * input.
 */
package com.valnotix.touchbridge

/**
 * Piecewise-linear look-response curves.
 */
internal val HIP_TRANSFER_POINTS = arrayOf(
    floatArrayOf(0f, 0f), floatArrayOf(1f, 0.78846157f), floatArrayOf(2f, 1.5961539f),
    floatArrayOf(3f, 2.4038463f), floatArrayOf(6f, 4.8076925f), floatArrayOf(10f, 8f))
private val SCOPED_TRANSFER_POINTS = arrayOf(
    floatArrayOf(0f, 0f), floatArrayOf(1f, 1.0801923f), floatArrayOf(2f, 2.1867309f),
    floatArrayOf(3f, 3.2932694f), floatArrayOf(6f, 6.586539f), floatArrayOf(10f, 10.96f))
private const val TRANSFER_SCALE = 1.923077f

internal fun transferHint(value: Float, points: Array<FloatArray>): Float {
    val index = when {
        value <= points.first()[0] -> 0
        // Inputs at or past the last x reuse the last segment, so hip 12 extrapolates to about
        // 9.6.
        value >= points.last()[0] -> points.size - 2
        else -> (0 until points.size - 1).first { value >= points[it][0] && value <= points[it + 1][0] }
    }
    val lower = points[index]
    val upper = points[index + 1]
    val span = upper[0] - lower[0]
    return if (span == 0f) lower[1] else
        lower[1] + (upper[1] - lower[1]) * (value - lower[0]) / span
}

/** Ratio of the scoped transfer to the hip transfer; 0 when the hip transfer is not positive. */
internal fun zoomHint(hip: Float, ads: Float): Float {
    val hipTransfer = transferHint(hip, HIP_TRANSFER_POINTS)
    // A hip value of 0 or below gives a non-positive transfer, which returns 0 instead of
    // dividing.
    if (hipTransfer <= 0f) return 0f
    return transferHint(ads, SCOPED_TRANSFER_POINTS) / hipTransfer
}
