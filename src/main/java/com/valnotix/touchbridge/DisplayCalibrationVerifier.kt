/*
 * Scores how consistent a display's reported metrics are, starting at 100 and subtracting a
 * penalty and recording a tag for each failed check. The checks cover raw DPI validity, agreement
 * between the X and Y DPI, matching X and Y resolution scales, the presence of dimensions, a
 * plausible physical diagonal and the fallback density. The score is clamped to 0 to 100, and if
 * no check fails the only tag is metrics_consistent.
 */
package com.valnotix.touchbridge

import kotlin.math.abs
import kotlin.math.sqrt

object DisplayCalibrationVerifier {
  fun assess(
    rawXdpi: Float,
    rawYdpi: Float,
    fallbackDensityDpi: Float,
    logicalWidthPx: Int,
    logicalHeightPx: Int,
    physicalWidthPx: Int,
    physicalHeightPx: Int,
  ): CalibrationConfidence {
    val checks = mutableListOf<String>()
    var score = 100
    val hasValidRawDensity = rawXdpi.isFinite() &&
      rawYdpi.isFinite() &&
      rawXdpi in 80f..1_200f &&
      rawYdpi in 80f..1_200f

    if (!hasValidRawDensity) {
      score -= 55
      checks += "raw_dpi_invalid"
    }
    if (hasValidRawDensity) {
      // For example, 400 and 440 dpi give 40 / 440 ≈ 0.091, which falls in the slight-mismatch
      // band and costs 10.
      val axisRatio = abs(rawXdpi - rawYdpi) / maxOf(rawXdpi, rawYdpi)
      when {
        axisRatio > 0.12f -> {
          score -= 50
          checks += "axis_dpi_mismatch"
        }
        axisRatio > 0.06f -> {
          score -= 10
          checks += "axis_dpi_slight_mismatch"
        }
      }
    }
    if (logicalWidthPx > 0 && logicalHeightPx > 0 && physicalWidthPx > 0 && physicalHeightPx > 0) {
      val logicalLandscape = logicalWidthPx >= logicalHeightPx
      val physicalLandscape = physicalWidthPx >= physicalHeightPx
      // Swaps the physical axes when the logical and physical orientations differ, so each logical
      // side is divided by its matching physical side.
      val mappedPhysicalWidth = if (logicalLandscape == physicalLandscape) physicalWidthPx else physicalHeightPx
      val mappedPhysicalHeight = if (logicalLandscape == physicalLandscape) physicalHeightPx else physicalWidthPx
      val scaleX = logicalWidthPx.toFloat() / mappedPhysicalWidth
      val scaleY = logicalHeightPx.toFloat() / mappedPhysicalHeight
      val scaleMismatch = abs(scaleX - scaleY)
      if (scaleMismatch > 0.025f) {
        score -= 20
        checks += "resolution_scale_mismatch"
      }
    } else {
      score -= 30
      checks += "display_dimensions_missing"
    }

    if (hasValidRawDensity && physicalWidthPx > 0 && physicalHeightPx > 0) {
      // The long side is paired with the larger DPI and the short side with the smaller. For
      // example, 2400x1080 at 400 dpi gives 6 by 2.7 inches, a diagonal of about 6.6.
      val widthInches = maxOf(physicalWidthPx, physicalHeightPx).toFloat() /
        maxOf(rawXdpi, rawYdpi)
      val heightInches = minOf(physicalWidthPx, physicalHeightPx).toFloat() /
        minOf(rawXdpi, rawYdpi)
      val diagonalInches = sqrt(widthInches * widthInches + heightInches * heightInches)
      if (!diagonalInches.isFinite() || diagonalInches !in 3f..20f) {
        score -= 30
        checks += "physical_size_implausible"
      }
    }

    // The fallback density only affects the score and tags here.
    if (!fallbackDensityDpi.isFinite() || fallbackDensityDpi !in 80f..1_200f) {
      score -= 5
      checks += "fallback_density_invalid"
    }
    if (checks.isEmpty()) checks += "metrics_consistent"
    return CalibrationConfidence(score.coerceIn(0, 100), checks)
  }

}
