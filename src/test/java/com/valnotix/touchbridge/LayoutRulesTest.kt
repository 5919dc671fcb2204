/*
 * Pins the JSON rules of Layout and Sensitivity and ProEntitlement's layout filter. The layout
 * helper wraps control objects and optional top-level fields, so each case states only the fields
 * it tests. Layout cases cover round trips, dropped and forced controls, fallbacks for unknown
 * names, clamped ranges and throws on bad input. Sensitivity cases cover round trips, legacy gyro
 * gain scaling, gyro gating on confirmed settings, and the edge values of the math helpers.
 */
package com.valnotix.touchbridge

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutRulesTest {
    private fun layout(vararg controls: String, extra: String = "") =
        Layout.fromJson("""{"controls":[${controls.joinToString(",")}]$extra}""")

    @Test
    fun aSavedLayoutReloadsAsItWas() {
        // Two fields are set off their defaults, so a round trip that dropped either of them would
        // fail.
        val saved = Layout.defaultCs2().apply { controls[1].counterStrafe = true; controls[2].pressMode = PressMode.TOGGLE }
        assertEquals(saved, Layout.fromJson(saved.toJson()))
    }

    @Test
    fun walkAndBuyCloseAreDroppedOnLoad() {
        // The ids walk and buyClose are removed, and the other controls keep their order.
        assertEquals(listOf("fire"), layout("""{"id":"walk"}""", """{"id":"fire"}""", """{"id":"buyClose"}""").controls.map { it.id })
    }

    @Test
    fun fixedControlsKeepTheirKindWhateverIsStored() {
        // The ids nade, crouch and ads force a type or press mode, whatever the JSON stores.
        val (nade, crouch, ads) = layout(
            """{"id":"nade","type":"BUTTON"}""",
            """{"id":"crouch","pressMode":"TOGGLE","toggle":true}""",
            """{"id":"ads","toggle":true}""",
        ).controls
        assertEquals(ControlType.GRENADE_SWIPE, nade.type)
        assertEquals(PressMode.HOLD, crouch.pressMode)
        assertEquals(PressMode.AIM_TAP, ads.pressMode)
        assertTrue(ads.lookOnDrag)
    }

    @Test
    fun unknownNamesFallBackAndRangesAreClamped() {
        // Unknown names fall back: type to BUTTON, action to null, visibility to ALWAYS, stickMode
        // to TOUCH_CENTER; the legacy toggle flag gives TOGGLE.
        val c = layout("""{"id":"x","type":"LASER","action":"FLY","pressMode":"SOMETIMES","toggle":true,
            "visibility":"NEVER","stickMode":"ORBIT","walkThreshold":0.1}""").controls[0]
        assertEquals(listOf(ControlType.BUTTON, null, PressMode.TOGGLE, ControlVisibility.ALWAYS, StickMode.TOUCH_CENTER),
            listOf(c.type, c.action, c.pressMode, c.visibility, c.stickMode))
        // walkThreshold is clamped to 0.30..0.95, and scopeSteps to 1..2, so 0 becomes 1 and 5
        // becomes 2.
        assertEquals(0.30f, c.walkThreshold)
        assertEquals(0.95f, layout("""{"id":"x","walkThreshold":1.0}""").controls[0].walkThreshold)
        assertEquals(1, layout(extra = ""","scopeSteps":0""").scopeSteps)
        assertEquals(2, layout(extra = ""","scopeSteps":5""").scopeSteps)
        val move = layout("""{"id":"move","type":"STICK"}""").controls[0]
        // A stick stored without a size gets 0.38 by 0.58.
        assertEquals(listOf(0.38f, 0.58f), listOf(move.w, move.h))
    }

    @Test
    fun aMissingOrUnknownWeaponModeFallsBackByTheControls() {
        // With no weaponMode, a weapon-swipe control selects the swipe mode.
        assertEquals(WeaponMode.STANDOFF_SWIPE, layout("""{"id":"w","type":"WEAPON_SWIPE"}""").weaponMode)
        // An unknown mode name without such a control selects the buttons mode, and a stored valid
        // mode wins over the controls.
        assertEquals(WeaponMode.PUBG_BUTTONS, layout("""{"id":"fire"}""", extra = ""","weaponMode":"ROCKETS"""").weaponMode)
        assertEquals(WeaponMode.PUBG_BUTTONS, layout("""{"id":"w","type":"WEAPON_SWIPE"}""", extra = ""","weaponMode":"PUBG_BUTTONS"""").weaponMode)
    }

    @Test
    fun malformedJsonThrows() {
        // Broken syntax, a missing controls array and a control without an id all throw
        // JSONException.
        assertThrows(JSONException::class.java) { Layout.fromJson("{controls:") }
        assertThrows(JSONException::class.java) { Layout.fromJson("""{"name":"no controls"}""") }
        assertThrows(JSONException::class.java) { layout("""{"type":"BUTTON"}""") }
    }

    @Test
    fun counterStrafeIsKeptOnlyWhenUnlocked() {
        val context = RuntimeEnvironment.getApplication()
        val json = Layout.defaultCs2().apply { controls[1].counterStrafe = true }.toJson()
        fun strafes(sanitized: String) = Layout.fromJson(sanitized).controls[1].counterStrafe
        // Without the entitlement counterStrafe is cleared, and text that fails to parse is
        // replaced by the default layout's JSON.
        assertFalse(strafes(ProEntitlement.sanitizeLayout(context, json)))
        assertEquals(Layout.defaultCs2().toJson(), ProEntitlement.sanitizeLayout(context, "not json"))
        // Writing the Flutter shared-preferences key that the check reads unlocks the entitlement,
        // after which counterStrafe is kept.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.touchbridgeProEntitlement", true).commit()
        assertTrue(strafes(ProEntitlement.sanitizeLayout(context, json)))
    }
}

@RunWith(RobolectricTestRunner::class)
class SensitivityRulesTest {
    @Test
    fun aProfileSurvivesASaveAndReload() {
        // Every field is set off its default, so losing any one of them in the round trip fails
        // the test.
        val profile = Sensitivity(hip = 3f, ads = 1.5f, accel = 0.5f, smoothing = 0.4f, calibrationGain = 2f, pxPerCmOverride = 60f,
            curve = listOf(1f to 2f, 3f to 5f), so2K = 9f, gyroMode = GyroMode.ADS_ONLY, gyroHip = 1.5f, gyroAds = 1.8f,
            gyroInvertV = true, csSens = 1.2f, csAdsSens = 0.9f, mYaw = 0.02f, csSettingsConfirmed = true, verticalRatio = 0.8f)
        assertEquals(profile, Sensitivity.fromJson(profile.toJson()))
    }

    @Test
    fun legacyGyroGainsAreScaledAndShareTheHipGainUntilDualGain() {
        // A legacy profile without version fields has gyroHip 0.09 scaled to 1.92, and gyroAds
        // copies that gain.
        val legacy = Sensitivity.fromJson("""{"gyroHip":0.09,"gyroAds":0.05}""")
        assertEquals(1.92f, legacy.gyroHip, 1e-4f)
        assertEquals(legacy.gyroHip, legacy.gyroAds)
        // With only csSens stored, gyroHip takes the maximum constant.
        assertEquals(Sensitivity.GYRO_STANDOFF_MAX, Sensitivity.fromJson("""{"csSens":1}""").gyroHip)
        // With both version fields present the hip gain is kept as given, while ads 5 is clamped
        // to 2.0.
        val dual = Sensitivity.fromJson("""{"gyroScaleVersion":3,"gyroDualGainVersion":1,"gyroHip":1.2,"gyroAds":5}""")
        assertEquals(listOf(1.2f, 2.0f), listOf(dual.gyroHip, dual.gyroAds))
    }

    @Test
    fun gyroStaysOffUntilTheCsSettingsAreConfirmed() {
        // ON without confirmation reads as OFF; an unknown mode name or malformed JSON gives the
        // whole default profile instead of throwing.
        assertEquals(GyroMode.OFF, Sensitivity.fromJson("""{"gyroMode":"ON"}""").gyroMode)
        assertEquals(GyroMode.ON, Sensitivity.fromJson("""{"gyroMode":"ON","csSettingsConfirmed":true}""").gyroMode)
        assertEquals(Sensitivity(), Sensitivity.fromJson("""{"gyroMode":"SIDEWAYS","csSettingsConfirmed":true}"""))
        assertEquals(Sensitivity(), Sensitivity.fromJson("{hip"))
    }

    @Test
    fun gyroRatioIsZeroUnlessConfirmedAndFiniteAndClampedOtherwise() {
        val reference = Sensitivity(csSens = 2.51f, csAdsSens = 0.5f, mYaw = 0.022f, gyroHip = 1.92f, gyroAds = 10f)
        // An unconfirmed profile gives 0.
        assertEquals(0f, reference.gyroRatio(false))
        reference.csSettingsConfirmed = true
        // Once confirmed, hip gives gyroHip times GYRO_K and ads gives gyroAds clamped to
        // GYRO_MAX, times GYRO_K; a NaN csSens gives 0.
        assertEquals(1.92f * Sensitivity.GYRO_K, reference.gyroRatio(false), 1e-4f)
        assertEquals(Sensitivity.GYRO_MAX * Sensitivity.GYRO_K, reference.gyroRatio(true), 1e-4f)
        reference.csSens = Float.NaN
        assertEquals(0f, reference.gyroRatio(false))
    }

    @Test
    fun accelerationRestsAtOneAndIsCapped() {
        // Zero accel or zero speed leaves the factor at exactly 1; accel 0.5 at speed 20 gives 4;
        // a huge input stops at ACCEL_MAX_FACTOR.
        assertEquals(1f, Sensitivity(accel = 0f).touchAccelerationFactor(50f))
        assertEquals(1f, Sensitivity(accel = 0.5f).touchAccelerationFactor(0f))
        assertEquals(4f, Sensitivity(accel = 0.5f).touchAccelerationFactor(20f), 1e-5f)
        assertEquals(Sensitivity.ACCEL_MAX_FACTOR, Sensitivity(accel = 2f).touchAccelerationFactor(1000f))
    }

    @Test
    fun smoothingLevelIsAClampedPercentage() {
        // Smoothing becomes a rounded percentage: 0.456 gives 46, 3 is capped at 100 and NaN gives
        // 0.
        assertEquals(46, Sensitivity(smoothing = 0.456f).smoothingLevel())
        assertEquals(100, Sensitivity(smoothing = 3f).smoothingLevel())
        assertEquals(0, Sensitivity(smoothing = Float.NaN).smoothingLevel())
    }

    @Test
    fun transferHintsExtendTheOuterSegmentsBeyondTheTable() {
        // Past the table's last point the last segment's slope continues, and below zero the first
        // one does; zoomHint of 0 is 0.
        assertEquals(8f + (8f - 4.8076925f) / 4f * 2f, transferHint(12f, HIP_TRANSFER_POINTS), 1e-4f)
        assertEquals(-0.78846157f, transferHint(-1f, HIP_TRANSFER_POINTS), 1e-5f)
        assertEquals(0f, zoomHint(0f, 2f))
        assertEquals(1.0801923f / 0.78846157f, zoomHint(1f, 1f), 1e-4f)
    }
}
