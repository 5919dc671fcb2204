/*
 * Holds fixed calibration factors for touch counts per centimetre and gyro counts per phone
 * degree.
 */
package com.valnotix.touchbridge

internal object AimMath {
    // Fixed calibration constants.
    const val FIXED_TOUCH_COUNTS_PER_CM = 419.09586f
    const val FIXED_GYRO_COUNTS_PER_PHONE_DEGREE = 40.27754f
}
