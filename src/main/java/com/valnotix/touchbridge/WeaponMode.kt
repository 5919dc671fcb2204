package com.valnotix.touchbridge

/**
 * Режим управления оружием: свайп (Standoff 2) или набор кнопок (PUBG).
 */
enum class WeaponMode { STANDOFF_SWIPE, PUBG_BUTTONS }
