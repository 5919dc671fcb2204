/*
 * Parses a wire string: only "FIT_HEIGHT" gives FIT_HEIGHT, and null or anything else gives
 * FIT_WIDTH.
 */
package com.valnotix.touchbridge

enum class VideoScaleMode {
    FIT_HEIGHT,
    FIT_WIDTH;

    companion object {
        fun fromWire(value: String?): VideoScaleMode =
            when (value) {
                "FIT_HEIGHT" -> FIT_HEIGHT
                else -> FIT_WIDTH
            }
    }
}
