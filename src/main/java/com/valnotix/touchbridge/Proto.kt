package com.valnotix.touchbridge

object Proto {
    const val MAGIC: Byte = 0xB7.toByte()

    const val PACKET_SIZE = 24

    const val TYPE_STATE: Byte = 1
    const val TYPE_ECHO: Byte = 2

    const val FLAG_ADS = 0x01

    const val FLAG_SMOOTHING_FIELD = 0x02

    const val SERVER_FLAG_POINTER_NEUTRAL = 0x01

    const val DEFAULT_PORT = 7755

    const val SUB = 256

    // Broadcast by the phone during discovery; the PC replies with the prefix
    // followed by "name|port".
    const val DISCOVERY_REQUEST = "TOUCHBRIDGE_DISCOVER_V1"
    const val DISCOVERY_RESPONSE_PREFIX = "TOUCHBRIDGE_HERE_V1|"

    const val ECHO_SIZE = 12

    const val SERVER_FLAG_POINTER_GUARD_FAILED = 0x02
}
