/*
 * Divides pixel deltas by the density's per-axis pxPerCm values. For example, 120 px at 60 px per
 * cm gives 2. A zero density yields an infinite or NaN result.
 */
package com.valnotix.touchbridge

class InputNormalizer(val density: AxisDensity) {
    fun normalizeX(dxPx: Float): Float = dxPx / density.pxPerCmX
    fun normalizeY(dyPx: Float): Float = dyPx / density.pxPerCmY
}
