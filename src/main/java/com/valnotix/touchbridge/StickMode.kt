/*
 * Names two stick modes, TOUCH_CENTER and FIXED, for callers to choose between.
 */
package com.valnotix.touchbridge

enum class StickMode {
    TOUCH_CENTER,
    FIXED
}
