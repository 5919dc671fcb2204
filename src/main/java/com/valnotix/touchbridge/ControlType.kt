/*
 * Control kinds; unknown names in Control.fromJson fall back to BUTTON.
 */
package com.valnotix.touchbridge

enum class ControlType { BUTTON, STICK, LOOK, WEAPON_SWIPE, GRENADE_SWIPE, DEAD_ZONE }
