package com.valnotix.touchbridge

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Layout(
    val name: String,
    val controls: MutableList<Control>,
    val weaponMode: WeaponMode = WeaponMode.STANDOFF_SWIPE,
    val scopeSteps: Int = 1
) {
    fun toJson(): String {
        val o = JSONObject()
        o.put("name", name)
        // fromJson never reads this version field.
        o.put("version", 7)
        o.put("weaponMode", weaponMode.name)
        o.put("scopeSteps", scopeSteps)
        val arr = JSONArray()
        controls.forEach { arr.put(it.toJson()) }
        o.put("controls", arr)
        return o.toString()
    }

    companion object {
        /**
         * Fails on malformed JSON or a missing "controls" array. Name, weaponMode and scopeSteps
         * are optional.
         */
        @Throws(JSONException::class)
        fun fromJson(s: String): Layout {
            val o = JSONObject(s)
            val arr = o.getJSONArray("controls")
            val list = (0 until arr.length()).map { Control.fromJson(arr.getJSONObject(it)) }.toMutableList()
            // Controls with id "walk" or "buyClose" are dropped on every load, so they never
            // survive a save and reload.
            list.removeAll { it.id == "walk" || it.id == "buyClose" }
            // When weaponMode is missing or unusable, a layout with a weapon swipe control gets
            // STANDOFF_SWIPE, otherwise PUBG_BUTTONS.
            val fallback = if (list.any { it.type == ControlType.WEAPON_SWIPE }) WeaponMode.STANDOFF_SWIPE else WeaponMode.PUBG_BUTTONS
            // valueOf throws for an unknown stored name, and that case also falls back.
            val mode = try { WeaponMode.valueOf(o.optString("weaponMode", fallback.name)) }
            catch (e: Throwable) { fallback }
            // scopeSteps is clamped to 1..2, so a stored 0 loads as 1 and a stored 5 as 2.
            return Layout(o.optString("name", "Без имени"), list, mode, o.optInt("scopeSteps", 1).coerceIn(1, 2))
        }

        fun defaultCs2() = Layout(
            "CS2 — как в Standoff",
            mutableListOf(
                Control("look", ControlType.LOOK, null, x = 0.70f, y = 0.50f, w = 0f, h = 0f, label = "", 0.6f, 1f),
                Control(
                    "move", ControlType.STICK, null, x = 0.150f, y = 0.700f,
                    w = 0.320f, h = 0.350f, label = "", outerRadius = 0.380f, 0.580f,
                    stickMode = StickMode.TOUCH_CENTER, deadZone = 0.68f, autoSprint = false
                ),
                Control("fire", ControlType.BUTTON, Action.MOUSE1, label = "ОГОНЬ", x = 0.900f, y = 0.700f, w = 0.260f, h = 0.400f),
                Control("ads", ControlType.BUTTON, Action.MOUSE2, label = "ПРИЦЕЛ", x = 0.935f, y = 0.260f, w = 0.170f, h = 0.400f, pressMode = PressMode.AIM_TAP, radial = true),
                Control("jump", ControlType.BUTTON, Action.SPACE, label = "ПРЫЖОК", x = 0.735f, y = 0.800f, w = 0.160f, h = 0.400f),
                Control("crouch", ControlType.BUTTON, Action.LCTRL, label = "СИД", x = 0.600f, y = 0.860f, w = 0.150f, h = 0.400f),
                Control("use", ControlType.BUTTON, Action.E, label = "E", x = 0.285f, y = 0.500f, w = 0.140f, h = 0.400f),
                Control("drop", ControlType.BUTTON, Action.G, label = "G", x = 0.285f, y = 0.780f, w = 0.110f, h = 0.400f),
                Control("buy", ControlType.BUTTON, Action.B, label = "ЗАКУП", x = 0.300f, y = 0.260f, w = 0.120f, h = 0.400f),
                Control("score", ControlType.BUTTON, Action.TAB, label = "TAB", x = 0.045f, y = 0.120f, w = 0.110f, h = 0.400f),
                Control("nade", ControlType.GRENADE_SWIPE, Action.NUM4, label = "ГРАН", x = 0.590f, y = 0.110f, w = 0.100f, h = 0.400f),
                Control(
                    "weaponSwipe", ControlType.WEAPON_SWIPE, null, label = "ОРУЖИЕ",
                    x = 0.790f, y = 0.140f, w = 0.240f, h = 0.420f
                )
            ),
            WeaponMode.STANDOFF_SWIPE,
            1
        )
    }
}
