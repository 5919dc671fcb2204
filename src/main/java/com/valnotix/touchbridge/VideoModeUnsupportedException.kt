/*
 * Signals that decoder setup failed above 60 FPS, which makes the client retry at 60 FPS.
 */
package com.valnotix.touchbridge

import java.io.IOException

internal class VideoModeUnsupportedException(message: String, cause: Throwable) :
    IOException(message, cause)
