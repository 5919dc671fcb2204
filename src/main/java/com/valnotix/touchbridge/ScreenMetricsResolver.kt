/*
 * Reads the display's metrics and native mode to produce an Info record of raw dpi, logical size,
 * physical panel size and a per-axis density worked out by DensityNormalizer. resolve gathers and
 * normalizes those values. asChannelMap builds on resolve by adding a DisplayCalibrationVerifier
 * confidence assessment and sanitized build identifiers, then flattens the result into a
 * string-keyed map.
 */
package com.valnotix.touchbridge

import android.content.Context
import android.os.Build
import android.view.WindowManager

/**
 * Reads dpi and panel size and produces [AxisDensity] via [DensityNormalizer].
 */
object ScreenMetricsResolver {

    /**
     * Logical sizes come from displayMetrics; physical sizes come from the display's native mode,
     * or equal the logical sizes when no mode is available.
     */
    data class Info(
        val density: AxisDensity,
        val rawXdpi: Float,
        val rawYdpi: Float,
        val logicalWidthPx: Int,
        val logicalHeightPx: Int,
        val physicalWidthPx: Int,
        val physicalHeightPx: Int
    )

    /**
     * overridePxPerCm defaults to 0f and is passed unchanged to DensityNormalizer.resolve, which
     * decides how it is applied.
     */
    fun resolve(context: Context, overridePxPerCm: Float = 0f): Info {
        val dm = context.resources.displayMetrics
        /**
         * From API 30 the display is taken from the context; older levels use the deprecated
         * WindowManager.defaultDisplay. Either can be null, which leaves nativeMode null.
         */
        val nativeMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.mode
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay?.mode
        }
        /**
         * With no mode, physical and logical sizes are identical, so the normalizer and the
         * verifier receive matching pairs.
         */
        val physicalW = nativeMode?.physicalWidth ?: dm.widthPixels
        val physicalH = nativeMode?.physicalHeight ?: dm.heightPixels
        val density = DensityNormalizer.resolve(
            dm.xdpi,
            dm.ydpi,
            dm.densityDpi.toFloat(),
            dm.widthPixels,
            dm.heightPixels,
            physicalW,
            physicalH,
            overridePxPerCm,
        )
        /**
         * The raw xdpi/ydpi are kept beside the normalized density so callers can compare reported
         * and effective values.
         */
        return Info(
            density = density,
            rawXdpi = dm.xdpi,
            rawYdpi = dm.ydpi,
            logicalWidthPx = dm.widthPixels,
            logicalHeightPx = dm.heightPixels,
            physicalWidthPx = physicalW,
            physicalHeightPx = physicalH,
        )
    }

    /**
     * Calls resolve without an override, then reads displayMetrics again only for densityDpi,
     * which Info does not carry.
     */
    fun asChannelMap(context: Context): Map<String, Any> {
        val info = resolve(context)
        val dm = context.resources.displayMetrics
        val confidence = DisplayCalibrationVerifier.assess(
            info.rawXdpi,
            info.rawYdpi,
            dm.densityDpi.toFloat(),
            info.logicalWidthPx,
            info.logicalHeightPx,
            info.physicalWidthPx,
            info.physicalHeightPx,
        )

        // Profile ID: manufacturer:model:device, lowercased, with every character
        // outside [a-z0-9._:-] replaced by '-'.
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val device = Build.DEVICE.orEmpty().trim()
        // Example: "Maker X", "Tab 10", "tab_10" becomes "maker-x:tab-10:tab_10". An empty field
        // still keeps its colon, so all-empty values give "::".
        val rawProfile = listOf(manufacturer, model, device).joinToString(":")
            .lowercase()
            .replace(Regex("[^a-z0-9._:-]"), "-")

        // Effective dpi is px/cm times 2.54 cm per inch; for example, 100 px/cm maps to 254 dpi.
        // Float values are widened to Double for the map.
        return mapOf(
            "profileId" to rawProfile,
            "manufacturer" to manufacturer,
            "model" to model,
            "device" to device,
            "androidVersion" to Build.VERSION.RELEASE.orEmpty(),
            "apiLevel" to Build.VERSION.SDK_INT,
            "xdpi" to info.rawXdpi.toDouble(),
            "ydpi" to info.rawYdpi.toDouble(),
            "effectiveXdpi" to (info.density.pxPerCmX * 2.54f).toDouble(),
            "effectiveYdpi" to (info.density.pxPerCmY * 2.54f).toDouble(),
            "pxPerCmX" to info.density.pxPerCmX.toDouble(),
            "pxPerCmY" to info.density.pxPerCmY.toDouble(),
            "widthPx" to info.logicalWidthPx,
            "heightPx" to info.logicalHeightPx,
            "physicalWidthPx" to info.physicalWidthPx,
            "physicalHeightPx" to info.physicalHeightPx,
            "resolutionScaled" to info.density.usedResolutionScale,
            "confidenceScore" to confidence.score,
            "confidenceNotes" to confidence.notes,
        )
    }
}
