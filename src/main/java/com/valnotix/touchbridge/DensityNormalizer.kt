/*
 * Converts raw display DPI into pixels per centimetre on each axis, in logical pixel units. A
 * positive finite override wins outright. Otherwise raw DPI is divided by 2.54 and scaled by the
 * logical-to-physical resolution. A result outside 20 to 2000 falls back to the density DPI value,
 * which itself falls back to 100.
 */
package com.valnotix.touchbridge

object DensityNormalizer {
  private const val CM_PER_INCH = 2.54f

  fun resolve(
    rawXdpi: Float,
    rawYdpi: Float,
    fallbackDensityDpi: Float,
    logicalWidthPx: Int,
    logicalHeightPx: Int,
    physicalWidthPx: Int,
    physicalHeightPx: Int,
    overridePxPerCm: Float = 0f,
  ): AxisDensity {
    if (overridePxPerCm.isFinite() && overridePxPerCm > 0f) {
      return AxisDensity(overridePxPerCm, overridePxPerCm, usedResolutionScale = false)
    }

    val densityFallback = (fallbackDensityDpi / CM_PER_INCH).sanePxPerCm(100f)
    // Swap the physical axes when the logical and physical orientations differ.
    val sameOrientation = logicalWidthPx >= logicalHeightPx == physicalWidthPx >= physicalHeightPx
    val mappedPhysicalWidth = if (sameOrientation) physicalWidthPx else physicalHeightPx
    val mappedPhysicalHeight = if (sameOrientation) physicalHeightPx else physicalWidthPx
    val mappedRawXdpi = if (sameOrientation) rawXdpi else rawYdpi
    val mappedRawYdpi = if (sameOrientation) rawYdpi else rawXdpi
    // If any of the four sizes is zero or negative, both scales stay 1 and usedResolutionScale is
    // false.
    val hasDimensions = logicalWidthPx > 0 && logicalHeightPx > 0 && mappedPhysicalWidth > 0 && mappedPhysicalHeight > 0
    val logicalPerPhysicalX = if (hasDimensions) logicalWidthPx.toFloat() / mappedPhysicalWidth else 1f
    val logicalPerPhysicalY = if (hasDimensions) logicalHeightPx.toFloat() / mappedPhysicalHeight else 1f
    // For example, 508 xdpi with 1080 logical over 1440 physical width gives 508 / 2.54 = 200,
    // times 0.75, which is 150 px/cm.
    val xPxPerCm =
      (mappedRawXdpi / CM_PER_INCH * logicalPerPhysicalX).sanePxPerCm(densityFallback)
    val yPxPerCm =
      (mappedRawYdpi / CM_PER_INCH * logicalPerPhysicalY).sanePxPerCm(densityFallback)
    // True only when either axis scale differs from 1 by more than 0.001.
    val usedResolutionScale =
      hasDimensions && (
        kotlin.math.abs(logicalPerPhysicalX - 1f) > 0.001f ||
          kotlin.math.abs(logicalPerPhysicalY - 1f) > 0.001f
      )
    return AxisDensity(xPxPerCm, yPxPerCm, usedResolutionScale)
  }

  private fun Float.sanePxPerCm(fallback: Float): Float {
    return if (isFinite() && this in 20f..2000f) {
      this
    } else {
      fallback
    }
  }
}
