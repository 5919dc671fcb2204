/*
 * Five press modes: HOLD, TOGGLE and three AIM_ variants.
 */
package com.valnotix.touchbridge

enum class PressMode { HOLD, TOGGLE, AIM_TAP, AIM_HOLD, AIM_MIXED }
