/*
 * Reads the Pro flag from Flutter's shared preferences, treating a missing key as locked. While
 * locked, it strips counter-strafe from every control in a layout, and falls back to the default
 * CS2 layout if the JSON does not parse.
 */
package com.valnotix.touchbridge

import android.content.Context

object ProEntitlement {
    private const val PREFERENCES = "FlutterSharedPreferences"
    private const val KEY = "flutter.touchbridgeProEntitlement"

    fun isUnlocked(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun sanitizeLayout(context: Context, layoutJson: String): String {
        if (isUnlocked(context)) return layoutJson
        return runCatching {
            Layout.fromJson(layoutJson).also { layout ->
                layout.controls.forEach { it.counterStrafe = false }
            }.toJson()
        }.getOrElse { Layout.defaultCs2().toJson() }
    }
}
