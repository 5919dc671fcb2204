/*
 * Selects gyro behaviour: OFF, ADS_ONLY or ON.
 */
package com.valnotix.touchbridge

enum class GyroMode {
  OFF,
  ADS_ONLY,
  ON,
}
