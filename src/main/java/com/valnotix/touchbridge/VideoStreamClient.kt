package com.valnotix.touchbridge

private const val VIDEO_HELLO_SIZE = 32

// Modes 2 and 4 are the 120 FPS profiles.
internal fun is120FpsProfileMode(mode: Int): Boolean = mode == 2 || mode == 4

// Maps a mode to its 60 FPS counterpart: 4 -> 3, anything else -> 1.
internal fun sixtyFpsProfileMode(mode: Int): Int =
    if (mode == 4) {
        3
    } else {
        1
    }

private const val VIDEO_FRAME_HEADER_SIZE = 16

/**
 * Flag bit value 1.
 */
private const val VIDEO_FLAG_KEY_FRAME = 1

/**
 * 4 * 1024 * 1024 = 4,194,304 bytes.
 */
private const val VIDEO_MAX_FRAME_SIZE = 4 * 1024 * 1024

private const val VIDEO_DECODE_QUEUE_CAPACITY = 4
