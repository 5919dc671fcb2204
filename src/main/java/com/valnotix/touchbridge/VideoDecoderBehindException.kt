/*
 * Signals decoder queue overflow above 60 FPS, which makes the client retry at 60 FPS.
 */
package com.valnotix.touchbridge

import java.io.IOException

internal class VideoDecoderBehindException(message: String) : IOException(message)
