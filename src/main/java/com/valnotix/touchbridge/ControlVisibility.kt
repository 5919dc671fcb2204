package com.valnotix.touchbridge

/** Visibility scope for contextual controls. */
enum class ControlVisibility { ALWAYS, BUY_MENU }
