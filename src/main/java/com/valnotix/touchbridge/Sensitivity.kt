package com.valnotix.touchbridge

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracking-Profil für den Browser-Bridge-Modus.
 *
 * `csSens` steuert die Hip-Empfindlichkeit in Counter-Strike 2 und `csAdsSens` den
 * ADS-Sensitivitätsmultiplikator. Die CS2-Werte müssen bestätigt werden, bevor Gyro verwendet wird.
 */
data class Sensitivity(
    /** Normaler Touch-Sensitivitätsregler (Hip). */
    var hip: Float = 2.3f,
    /** Touch-Sensitivitätsregler beim Zielen (ADS). */
    var ads: Float = 2.3f,
    /** Geschwindigkeitsabhängige Beschleunigung der Fingerbewegung. */
    var accel: Float = 0.0f,
    /** Glättungsstärke (0 = aus, 1 = maximal). */
    var smoothing: Float = 0.0f,
    var calibrationGain: Float = 1f,
    var pxPerCmOverride: Float = 0f,
    var curve: List<Pair<Float, Float>> = emptyList(),

    /**
     * Fester Fallback-Faktor (Grad/cm pro Sens-Einheit) für SO2.
     * Kalibrierungen speichern stattdessen eine Kurve aus Sens-/Grad-Punkten;
     * der Faktor wird nur verwendet, falls keine passende Kurve vorhanden ist.
     */
    var so2K: Float = SO2_K,

    /** Gyro-Modus; ohne bestätigte CS2-Werte wird beim Laden OFF verwendet. */
    var gyroMode: GyroMode = GyroMode.OFF,
    /** Gyro-Verstärkung für die nicht gezoomte Ansicht; Legacy-Werte werden beim Laden skaliert. */
    var gyroHip: Float = GYRO_REFERENCE,
    /** Gyro-Verstärkung für die gezoomte Ansicht; Legacy-Werte werden beim Laden skaliert. */
    var gyroAds: Float = GYRO_REFERENCE,
    /** Invertiert die vertikale Blickrichtung. */
    var gyroInvertV: Boolean = false,
    /** Invertiert die horizontale Blickrichtung. */
    var gyroInvertH: Boolean = false,
    /** CS2-Hip-Sensitivität. */
    var csSens: Float = transferHint(2.3f, HIP_TRANSFER_POINTS),
    /** CS2-ADS-Sensitivitätsmultiplikator. */
    var csAdsSens: Float = zoomHint(2.3f, 2.3f),
    /** CS2-m_yaw; die Gyro-Ratio hängt unmittelbar von diesem Wert ab. */
    var mYaw: Float = 0.022f,
    /** Ohne bestätigte CS2-Werte berechnet die Bridge keinen Gyro. */
    var csSettingsConfirmed: Boolean = false,
    /** Vertikales Geschwindigkeitsverhältnis der Touch-Bewegung. */
    var verticalRatio: Float = 1.0f
) {
    /** Fester Touch-Count-pro-cm-Wert. */
    fun touchCountsPerCm(): Float = AimMath.FIXED_TOUCH_COUNTS_PER_CM

    /** Grad pro cm aus CS2-Sensitivität und m_yaw, beim Zielen zusätzlich mit dem ADS-Multiplikator. */
    fun degPerCm(adsActive: Boolean): Float {
        // With csSens 1 and m_yaw 0.022 this gives about 9.22 deg/cm.
        val deg = touchCountsPerCm() * csSens * mYaw
        return if (adsActive) deg * csAdsSens else deg
    }

    /**
     * Interpolates between neighbouring points, and past either end it extrapolates along the
     * outer segment. This assumes the points are ascending by slider value. A single point acts as
     * a line through the origin.
     */
    private fun curveDegPerCm(slider: Float): Float {
        if (curve.isEmpty()) return slider * so2K
        if (curve.size == 1) return slider * (curve[0].second / curve[0].first)
        if (slider <= curve.first().first) return line(slider, curve[0], curve[1])
        if (slider >= curve.last().first) return line(slider, curve[curve.size - 2], curve.last())
        for (index in 0 until curve.size - 1) {
            if (slider >= curve[index].first && slider <= curve[index + 1].first) {
                return line(slider, curve[index], curve[index + 1])
            }
        }
        // Reached when no segment contains the slider, for example when it is NaN or the points
        // are out of order.
        return slider * so2K
    }

    private fun line(
        x: Float,
        a: Pair<Float, Float>,
        b: Pair<Float, Float>
    ): Float {
        val delta = b.first - a.first
        // Two points with the same x would divide by zero, so the first point's y is used.
        if (delta == 0f) return a.second
        return a.second + (b.second - a.second) * (x - a.first) / delta
    }

    /**
     * Gyro-Verhältnis relativ zur Referenz (CS-Sens 2,51 bei m_yaw 0,022).
     * Ohne bestätigte CS2-Werte oder bei ungültiger Sensitivität wird 0 geliefert.
     */
    fun gyroRatio(adsActive: Boolean): Float {
        // Until the CS2 values are confirmed, gyro output is always zero, whatever the gains are.
        if (!csSettingsConfirmed) return 0f
        val effective = csSens * (if (adsActive) csAdsSens else 1f) * mYaw
        // Guards the division against zero, negative, NaN or infinite sensitivity products.
        if (!effective.isFinite() || effective <= 0f) return 0f
        // Reference is 2.51 × 0.022 = 0.05522, so at those CS2 values the ratio is just the gain.
        // The gain is clamped to 0..6 before GYRO_K scales it, so the result stays within
        // 0..2.8125. For example, 1.92 × 1 × 0.46875 = 0.9.
        return ((if (adsActive) gyroAds else gyroHip) * (0.05522f / effective))
            .coerceIn(GYRO_MIN, GYRO_MAX) * GYRO_K
    }

    /** Beschleunigungsfaktor abhängig von der Fingergeschwindigkeit. */
    fun touchAccelerationFactor(speedCmPerSecond: Float): Float {
        // With accel 0.5 and 20 cm/s, the factor is 1 + 0.5 × 6 × 20 / 20 = 4. The result is
        // capped at 19. Invalid or non-positive input means no acceleration.
        if (!accel.isFinite() || accel <= 0f || !speedCmPerSecond.isFinite() || speedCmPerSecond <= 0f) return 1f
        return (1f + accel * ACCEL_GAIN * speedCmPerSecond / ACCEL_REFERENCE_CM_S)
            .coerceIn(1f, ACCEL_MAX_FACTOR)
    }

    /** Glättung als Prozentwert 0..100. */
    fun smoothingLevel(): Int {
        if (!smoothing.isFinite()) return 0
        // For example, 0.456 gives 46.
        return (smoothing.coerceIn(SMOOTHING_MIN, SMOOTHING_MAX) * 100f).roundToInt()
    }

    /**
     * org.json rejects NaN and infinite doubles, so a non-finite field makes this throw.
     */
    fun toJson(): String = JSONObject().apply {
        put("hip", hip.toDouble())
        put("ads", ads.toDouble())
        put("accel", accel.toDouble())
        put("smoothing", smoothing.toDouble())
        put("calibrationGain", calibrationGain.toDouble())
        put("pxPerCmOverride", pxPerCmOverride.toDouble())
        put("so2K", so2K.toDouble())
        put("curve", JSONArray().apply {
            curve.forEach { point -> put(JSONArray().put(point.first.toDouble()).put(point.second.toDouble())) }
        })
        put("gyroMode", gyroMode.name)
        put("gyroHip", gyroHip.toDouble())
        put("gyroAds", gyroAds.toDouble())
        put("gyroInvertV", gyroInvertV)
        put("gyroInvertH", gyroInvertH)
        // Writing the current versions makes a later fromJson skip the legacy scaling and keep
        // these gains as stored.
        put("gyroScaleVersion", GYRO_SCALE_VERSION)
        put("gyroDualGainVersion", GYRO_DUAL_GAIN_VERSION)
        put("csSens", csSens.toDouble())
        put("csAdsSens", csAdsSens.toDouble())
        put("mYaw", mYaw.toDouble())
        put("csSettingsConfirmed", csSettingsConfirmed)
        put("verticalRatio", verticalRatio.toDouble())
        put("conversionVersion", 7)
    }.toString()

    /**
     * Nicht gespeicherte Felder erhalten beim Laden Defaults, damit ältere Profile
     * ohne Migration ladbar bleiben.
     */
    companion object {
        const val SO2_K = 8.7f
        const val GYRO_STANDOFF_MAX = 2.0f
        const val ACCEL_GAIN = 6.0f
        const val ACCEL_MAX_FACTOR = 19.0f
        const val ACCEL_REFERENCE_CM_S = 20.0f
        const val SMOOTHING_MIN = 0.0f
        const val SMOOTHING_MAX = 1.0f
        const val GYRO_MIN = 0.0f
        const val GYRO_MAX = 6.0f
        const val ACCEL_MIN = 0.0f
        const val ACCEL_MAX = 2.0f

        /** Legacy-Gyro-Werte werden nur beim Lesen alter Profile auf die aktuelle Skala umgerechnet. */
        const val LEGACY_GYRO_REFERENCE = 0.09f
        const val LEGACY_GYRO_K = 10.0f
        const val LEGACY_GYRO_SCALE = 21.333332f
        const val GYRO_SCALE_VERSION = 3
        const val GYRO_REFERENCE = 1.92f
        const val GYRO_REFERENCE_CS_SENS = 2.51f
        const val GYRO_REFERENCE_M_YAW = 0.022f
        const val GYRO_K = 0.46875003f
        const val GYRO_DUAL_GAIN_VERSION = 1

        private fun parseCurve(array: JSONArray?): List<Pair<Float, Float>> {
            if (array == null || array.length() == 0) return emptyList()
            return buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val pair = array.optJSONArray(index) ?: continue
                    if (pair.length() >= 2) {
                        // Entries that are not arrays or have fewer than two values are skipped.
                        // The order is kept as stored, not sorted.
                        add(pair.getDouble(0).toFloat() to pair.getDouble(1).toFloat())
                    }
                }
            }
        }

        fun fromJson(s: String?): Sensitivity {
            if (s.isNullOrEmpty()) return Sensitivity()
            return try {
                val o = JSONObject(s)
                val legacyHip = o.optDouble("hip", 2.3).toFloat()
                val legacyAds = o.optDouble("ads", 2.3).toFloat()

                // Missing version keys read as 0 and take the legacy conversion paths.
                val conversionVersion = o.optInt("conversionVersion", 0)
                val gyroScaleVersion = o.optInt("gyroScaleVersion", 0)
                val dualGainVersion = o.optInt("gyroDualGainVersion", 0)
                val csSettingsConfirmed = o.optBoolean("csSettingsConfirmed", false)

                fun readGyro(key: String): Float {
                    // Profiles older than scale version 2 are multiplied by 21.333332, so a legacy
                    // 0.09 becomes 1.92. A missing legacy value of 0.1 becomes about 2.13 and is
                    // clamped to 2.0. Loaded gains are capped at GYRO_STANDOFF_MAX, not GYRO_MAX.
                    val stored = o.optDouble(key, if (gyroScaleVersion >= 2) GYRO_REFERENCE.toDouble() else 0.1f.toDouble()).toFloat()
                    return (if (gyroScaleVersion >= 2) stored else stored * LEGACY_GYRO_SCALE)
                        .coerceIn(GYRO_MIN, GYRO_STANDOFF_MAX)
                }
                val gyroHip = readGyro("gyroHip")
                // Clamped to 0.25..4 so a corrupt value cannot scale movement without bound.
                val calibrationGain = o.optDouble("calibrationGain", 1.0)
                    .toFloat()
                    .coerceIn(0.25f, 4.0f)
                // An unknown gyroMode name or a non-numeric curve value throws here, and the catch
                // then returns a full default profile, not just a default for that field.
                Sensitivity(
                    hip = legacyHip,
                    ads = legacyAds,
                    accel = o.optDouble("accel", ACCEL_MIN.toDouble()).toFloat().coerceIn(ACCEL_MIN, ACCEL_MAX),
                    smoothing = o.optDouble("smoothing", SMOOTHING_MIN.toDouble())
                        .toFloat()
                        .takeIf(Float::isFinite)
                        ?.coerceIn(SMOOTHING_MIN, SMOOTHING_MAX) ?: SMOOTHING_MIN,
                    calibrationGain = calibrationGain,
                    pxPerCmOverride = o.optDouble("pxPerCmOverride", 0.0).toFloat(),
                    so2K = o.optDouble("so2K", SO2_K.toDouble()).toFloat(),
                    curve = parseCurve(o.optJSONArray("curve")),
                    gyroMode = if (csSettingsConfirmed) GyroMode.valueOf(o.optString("gyroMode", GyroMode.OFF.name)) else GyroMode.OFF,
                    gyroHip = gyroHip,
                    gyroAds = if (dualGainVersion == GYRO_DUAL_GAIN_VERSION) {
                        // Only profiles written with dual-gain version exactly 1 have their own
                        // ADS gain read.
                        readGyro("gyroAds")
                    } else {
                        // Ältere Profile ohne getrennten ADS-Wert übernehmen den Hip-Wert.
                        gyroHip
                    },
                    gyroInvertV = o.optBoolean("gyroInvertV", false),
                    gyroInvertH = o.optBoolean("gyroInvertH", false),
                    csSens = o.optDouble("csSens", transferHint(legacyHip, HIP_TRANSFER_POINTS).toDouble()).toFloat(),
                    csAdsSens = if (conversionVersion >= 7) {
                        // Only profiles from conversion version 7 onward keep their stored ADS
                        // multiplier. Older ones have it derived again from the touch sliders.
                        o.optDouble("csAdsSens", zoomHint(legacyHip, legacyAds).toDouble()).toFloat()
                    } else {
                        // Ältere Profile: aus den Touch-Werten abgeleitet.
                        zoomHint(legacyHip, legacyAds)
                    },
                    mYaw = o.optDouble("mYaw", 0.022).toFloat(),
                    csSettingsConfirmed = csSettingsConfirmed,
                    verticalRatio = o.optDouble("verticalRatio", 1.0).toFloat()
                )
            } catch (exception: Exception) {
                // Ungültige Profildaten liefern Standardwerte.
                Sensitivity()
            }
        }
    }
}
