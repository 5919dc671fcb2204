package com.valnotix.touchbridge

import org.json.JSONObject

/**
 * A single on-screen control. Position (cx, cy) and size are normalized fractions.
 */
data class Control(
    val id: String,
    val type: ControlType,
    /** Bound action; null when the control has none. */
    val action: Action?,
    var cx: Float,
    var cy: Float,
    var size: Float,
    var opacity: Float = 0.45f,
    var label: String = "",
    /**
     * Hit-box size as fractions of the content view, centered on ([cx],[cy]).
     * 0 when no box is set.
     */
    var w: Float = 0f,
    var h: Float = 0f,
    var toggle: Boolean = false,
    /** Press behavior; defaults from [toggle]. */
    var pressMode: PressMode = if (toggle) PressMode.TOGGLE else PressMode.HOLD,
    /** When the control is shown. */
    var visibility: ControlVisibility = ControlVisibility.ALWAYS,
    var enabled: Boolean = true,
    /** Drag to look while held. */
    var lookOnDrag: Boolean = false,
    /** Joystick interaction mode. */
    var stickMode: StickMode = StickMode.TOUCH_CENTER,
    /** Normalized stick distance threshold for walking; clamped to 0.30..0.95 when loaded. */
    var walkThreshold: Float = 0.68f,
    /** Counter-strafe enabled. */
    var counterStrafe: Boolean = false,
) {
    /**
     * Enums are saved by name and floats widened to Double. Renaming an enum constant makes older
     * saves load that field with the fromJson fallback.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type.name)
        .put("action", action?.name ?: JSONObject.NULL)
        .put("cx", cx.toDouble())
        .put("cy", cy.toDouble())
        .put("size", size.toDouble())
        .put("opacity", opacity.toDouble())
        .put("label", label)
        .put("w", w.toDouble())
        .put("h", h.toDouble())
        .put("toggle", toggle)
        .put("pressMode", pressMode.name)
        .put("visibility", visibility.name)
        .put("enabled", enabled)
        .put("lookOnDrag", lookOnDrag)
        .put("stickMode", stickMode.name)
        .put("walkThreshold", walkThreshold.toDouble())
        .put("counterStrafe", counterStrafe)

    companion object {
        // Missing keys take the defaults below. Unknown enum names fall back instead of failing
        // the load.
        fun fromJson(o: JSONObject): Control {
            // getString throws when "id" is missing, so a control without an id fails the whole
            // parse.
            val id = o.getString("id")
            // Fallback mode: ADS aims on tap, legacy "toggle" maps to TOGGLE, otherwise HOLD.
            val toggle = o.optBoolean("toggle", false)
            // Order matters: "ads" gets AIM_TAP even when the legacy toggle flag is set.
            val fallbackMode = when {
                id == "ads" -> PressMode.AIM_TAP
                toggle -> PressMode.TOGGLE
                else -> PressMode.HOLD
            }
            // Crouch is always plain hold.
            val pressMode = when {
                // Any stored pressMode for crouch is ignored.
                id == "crouch" -> PressMode.HOLD
                else -> runCatching {
                    // valueOf throws on an unknown or misspelled name, and runCatching turns that
                    // into the fallback mode.
                    PressMode.valueOf(o.optString("pressMode", fallbackMode.name))
                }.getOrDefault(fallbackMode)
            }
            val visibility = runCatching {
                ControlVisibility.valueOf(
                    o.optString("visibility", ControlVisibility.ALWAYS.name),
                )
            }.getOrDefault(ControlVisibility.ALWAYS)
            val stickMode = runCatching {
                StickMode.valueOf(o.optString("stickMode", StickMode.TOUCH_CENTER.name))
            }.getOrDefault(StickMode.TOUCH_CENTER)
            // A zero or negative w/h counts as unset. Only "move" then gets a default 0.38 x 0.58
            // box.
            var w = o.optDouble("w", 0.0).toFloat()
            var h = o.optDouble("h", 0.0).toFloat()
            // The grenade control is always a grenade swipe.
            var type = runCatching {
                ControlType.valueOf(o.optString("type", ControlType.BUTTON.name))
            }.getOrDefault(ControlType.BUTTON)
            // This runs after parsing, so any stored type for "nade" is overridden.
            if (id == "nade") type = ControlType.GRENADE_SWIPE
            // optString gives "" for a missing key, and a JSON null can come back as the text
            // "null". Both mean no action.
            val actionName = o.optString("action").takeIf { it.isNotEmpty() && it != "null" }
            // A missing position lands at the center (0.5, 0.5). lookOnDrag defaults on only for
            // "ads". walkThreshold is clamped, so a stored 0.2 loads as 0.30 and 1.0 as 0.95.
            return Control(
                id = id,
                type = type,
                action = actionName?.let { Action.byName(it) },
                cx = o.optDouble("cx", 0.5).toFloat(),
                cy = o.optDouble("cy", 0.5).toFloat(),
                size = o.optDouble("size", 0.12).toFloat(),
                opacity = o.optDouble("opacity", 0.45).toFloat(),
                label = o.optString("label", ""),
                // Keep an authored box; otherwise the move stick gets a default box.
                w = if (w > 0f) w else if (id == "move") 0.38f else 0f,
                h = if (h > 0f) h else if (id == "move") 0.58f else 0f,
                toggle = toggle,
                pressMode = pressMode,
                visibility = visibility,
                enabled = o.optBoolean("enabled", true),
                lookOnDrag = o.optBoolean("lookOnDrag", id == "ads"),
                stickMode = stickMode,
                walkThreshold = o.optDouble("walkThreshold", 0.68).toFloat().coerceIn(0.30f, 0.95f),
                counterStrafe = o.optBoolean("counterStrafe", false),
            )
        }
    }
}
