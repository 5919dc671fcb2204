/*
 * Holds a named set of on-screen controls, a weapon mode and a scope step count, and converts them
 * to and from a JSON string. toJson writes each control through Control.toJson into a "controls"
 * array. fromJson reads them back with Control.fromJson, drops some ids and fills in missing or
 * invalid fields with fallbacks. defaultCs2 builds a ready-made preset.
 */
package com.valnotix.touchbridge

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * controls is mutable, so the list can be edited after a layout is built or loaded.
 */
data class Layout(
    val name: String,
    val controls: MutableList<Control>,
    val weaponMode: WeaponMode = WeaponMode.STANDOFF_SWIPE,
    val scopeSteps: Int = 1
) {
    fun toJson(): String {
        val o = JSONObject()
        o.put("name", name)
        o.put("version", 7)
        o.put("weaponMode", weaponMode.name)
        o.put("scopeSteps", scopeSteps)
        val arr = JSONArray()
        controls.forEach { arr.put(it.toJson()) }
        o.put("controls", arr)
        return o.toString()
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(s: String): Layout {
            val o = JSONObject(s)
            // getJSONArray throws JSONException when "controls" is absent, as does getJSONObject
            // for a non-object entry, so a layout without controls cannot load.
            val arr = o.getJSONArray("controls")
            val list = (0 until arr.length()).map { Control.fromJson(arr.getJSONObject(it)) }.toMutableList()
            // Controls with ids "walk" or "buyClose" are stripped on every load and so never reach
            // the returned layout.
            list.removeAll { it.id == "walk" || it.id == "buyClose" }
            // When "weaponMode" is missing or invalid, a layout holding any WEAPON_SWIPE control
            // gets STANDOFF_SWIPE, and one without gets PUBG_BUTTONS.
            val fallback = if (list.any { it.type == ControlType.WEAPON_SWIPE }) WeaponMode.STANDOFF_SWIPE else WeaponMode.PUBG_BUTTONS
            // valueOf throws on an unknown name, so an unrecognized stored mode falls back instead
            // of failing the load.
            val mode = try { WeaponMode.valueOf(o.optString("weaponMode", fallback.name)) }
            catch (e: Throwable) { fallback }
            // scopeSteps is clamped to 1..2, so a stored 5 becomes 2 and 0 becomes 1.
            return Layout(o.optString("name", "Без имени"), list, mode, o.optInt("scopeSteps", 1).coerceIn(1, 2))
        }

        /**
         * Positions and sizes are fractions between 0 and 1. The look control has zero size and
         * opacity but spans w 0.6 by h 1.
         */
        fun defaultCs2() = Layout(
            "CS2 — как в Standoff",
            mutableListOf(
                Control("look", ControlType.LOOK, null, cx = 0.70f, cy = 0.50f, size = 0f, opacity = 0f, label = "", w = 0.6f, h = 1f),
                Control(
                    "move", ControlType.STICK, null, cx = 0.150f, cy = 0.700f,
                    size = 0.320f, opacity = 0.350f, label = "", w = 0.380f, h = 0.580f,
                    stickMode = StickMode.TOUCH_CENTER, walkThreshold = 0.68f, counterStrafe = false
                ),
                Control("fire", ControlType.BUTTON, Action.MOUSE1, label = "ОГОНЬ", cx = 0.900f, cy = 0.700f, size = 0.260f, opacity = 0.400f),
                Control("ads", ControlType.BUTTON, Action.MOUSE2, label = "ПРИЦЕЛ", cx = 0.935f, cy = 0.260f, size = 0.170f, opacity = 0.400f, pressMode = PressMode.AIM_TAP, lookOnDrag = true),
                Control("jump", ControlType.BUTTON, Action.SPACE, label = "ПРЫЖОК", cx = 0.735f, cy = 0.800f, size = 0.160f, opacity = 0.400f),
                Control("crouch", ControlType.BUTTON, Action.LCTRL, label = "СИД", cx = 0.600f, cy = 0.860f, size = 0.150f, opacity = 0.400f),
                Control("use", ControlType.BUTTON, Action.E, label = "E", cx = 0.285f, cy = 0.500f, size = 0.140f, opacity = 0.400f),
                Control("drop", ControlType.BUTTON, Action.G, label = "G", cx = 0.285f, cy = 0.780f, size = 0.110f, opacity = 0.400f),
                Control("buy", ControlType.BUTTON, Action.B, label = "ЗАКУП", cx = 0.300f, cy = 0.260f, size = 0.120f, opacity = 0.400f),
                Control("score", ControlType.BUTTON, Action.TAB, label = "TAB", cx = 0.045f, cy = 0.120f, size = 0.110f, opacity = 0.400f),
                Control("nade", ControlType.GRENADE_SWIPE, Action.NUM4, label = "ГРАН", cx = 0.590f, cy = 0.110f, size = 0.100f, opacity = 0.400f),
                Control(
                    "weaponSwipe", ControlType.WEAPON_SWIPE, null, label = "ОРУЖИЕ",
                    cx = 0.790f, cy = 0.140f, size = 0.240f, opacity = 0.420f
                )
            ),
            WeaponMode.STANDOFF_SWIPE,
            1
        )
    }
}
