/*
 * Encodes input state packets and decodes echo packets in place on arrays the caller supplies.
 * writeState fills only the first PACKET_SIZE bytes of its buffer. The echo readers first check
 * the received length, the magic and the type. They answer -1 or 0 when the bytes are not a whole
 * echo.
 */
package com.valnotix.touchbridge

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire layout of the input link, little-endian. State (PACKET_SIZE bytes): MAGIC, TYPE_STATE,
 * seq u16, capture time µs u32, motion totals X and Y in 1/SUB counts (i32 each), buttons i32,
 * flags u8, smoothing level u8, 2 zero bytes. Echo (ECHO_SIZE bytes): MAGIC, TYPE_ECHO, 2 zero
 * bytes, the echoed phone time µs u32, server flags i32.
 */
object PacketWriter {
    fun writeState(
        buf: ByteArray,
        seq: Int,
        capturedUs: Long,
        accX: Long,
        accY: Long,
        buttons: Int,
        flags: Int,
        smoothingLevel: Int,
    ) {
        // Each value is cut to its field width, so values wrap: seq 65537 is written as 1, and
        // time and totals keep their low 32 bits. FLAG_SMOOTHING_FIELD is always set, and the
        // smoothing level is clamped to 0..255.
        ByteBuffer.wrap(buf, 0, Proto.PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(Proto.MAGIC).put(Proto.TYPE_STATE)
            .putShort(seq.toShort())
            .putInt(capturedUs.toInt())
            .putInt(accX.toInt())
            .putInt(accY.toInt())
            .putInt(buttons)
            .put((flags or Proto.FLAG_SMOOTHING_FIELD).toByte())
            .put(smoothingLevel.coerceIn(0, 255).toByte())
            .putShort(0)
    }

    /** The echoed 32-bit phone time in µs, or -1 when buf holds no whole echo. */
    fun readEchoPhoneTimeUs(buf: ByteArray, n: Int): Long {
        if (!isEcho(buf, n)) return -1
        // Masking reads the field as unsigned, so a time past 2^31 µs stays positive and -1 is
        // left to mean no echo.
        return echo(buf).getInt(4).toLong() and 0xFFFFFFFFL
    }

    fun readEchoServerFlags(buf: ByteArray, n: Int): Int =
        if (isEcho(buf, n)) echo(buf).getInt(8) else 0

    private fun isEcho(buf: ByteArray, n: Int): Boolean =
        n >= Proto.ECHO_SIZE && buf.size >= Proto.ECHO_SIZE &&
            buf[0] == Proto.MAGIC && buf[1] == Proto.TYPE_ECHO

    private fun echo(buf: ByteArray) = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
}
