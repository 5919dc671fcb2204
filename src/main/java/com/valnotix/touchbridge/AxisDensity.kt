package com.valnotix.touchbridge

/** Touchscreen pixels per physical centimetre for each Android axis. */
data class AxisDensity(
    val pxPerCmX: Float,
    val pxPerCmY: Float,
    val usedResolutionScale: Boolean)
