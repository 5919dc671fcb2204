/*
 * Sends mouse, keyboard and text events to a PC over one TCP connection. start() launches a daemon
 * thread that connects, performs a token handshake and then writes queued packets in order until
 * stop() or an error, reporting status and failures through onStatus. The event methods only build
 * packets (a type byte, a two-byte little-endian length, then the payload) and enqueue them, so
 * callers never block on the network, and packets are dropped whenever running is false.
 */
package com.valnotix.touchbridge

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

internal class PcControlConnection(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val onStatus: (String) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    private var worker: Thread? = null
    /**
     * Bounded at 512 packets; offer() in send drops new packets when the queue is full instead of
     * blocking the caller.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(512)

    fun start() {
        if (running) return
        running = true
        worker = Thread(::run, "TouchBridge PC Control").apply { isDaemon = true; start() }
    }

    fun stop() {
        // Clearing running first means the exception the worker gets from the closed socket or the
        // interrupt is not reported through onStatus.
        running = false
        queue.clear()
        socket?.close()
        worker?.interrupt()
        worker = null
    }

    private fun run() {
        try {
            val current = Socket().apply {
                tcpNoDelay = true
                soTimeout = 5_000
                connect(InetSocketAddress(host, this@PcControlConnection.port), 5_000)
            }
            socket = current
            val tokenBytes = token.encodeToByteArray()
            require(tokenBytes.size in 32..128) { "Код доступа должен быть скопирован из окна сервера ПК" }
            val out = current.getOutputStream()
            // Token length goes out as two bytes, low byte first; a 64-byte token sends 64, 0.
            out.write(tokenBytes.size and 0xff)
            out.write(tokenBytes.size shr 8)
            out.write(tokenBytes)
            out.flush()
            // The server must answer with the single byte 1, and this read waits at most the 5 s
            // soTimeout set above.
            if (current.getInputStream().read() != 1) throw SecurityException("Неверный код доступа")
            current.soTimeout = 0
            onStatus("connected")
            while (running) out.write(queue.take())
        } catch (error: Exception) {
            if (running) onStatus(error.message ?: "Не удалось подключиться к ПК")
        } finally {
            running = false
            socket?.close()
            socket = null
        }
    }

    private fun send(type: Int, payload: ByteArray) {
        // Payloads over 2048 bytes are discarded; text() splits strings so its chunks always stay
        // within this limit.
        if (!running || payload.size > 2048) return
        val packet = ByteArray(3 + payload.size)
        packet[0] = type.toByte()
        packet[1] = payload.size.toByte()
        packet[2] = (payload.size shr 8).toByte()
        payload.copyInto(packet, 3)
        queue.offer(packet)
    }

    fun motion(dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        // Example: dx = 5000, dy = -3 sends type 1, length bytes 8, 0, then 2000 and -3 as
        // little-endian ints.
        send(1, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(dx.coerceIn(-2_000, 2_000)).putInt(dy.coerceIn(-2_000, 2_000)).array())
    }
    fun click(button: Int) = send(2, byteArrayOf(button.toByte()))
    fun button(button: Int, down: Boolean) = send(6, byteArrayOf(button.toByte(), if (down) 1 else 0))
    fun wheel(amount: Int) =
        send(3, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(amount.coerceIn(-1_200, 1_200)).array())
    fun text(value: String) {
        if (value.isEmpty()) return
        var start = 0
        // Splits by code point so surrogate pairs are never cut; 1500 Cyrillic chars (3000 UTF-8
        // bytes) go as 1024 chars, then 476.
        while (start < value.length) {
            var end = start
            var bytes = 0
            while (end < value.length) {
                val code = Character.codePointAt(value, end)
                val encoded = String(Character.toChars(code)).encodeToByteArray().size
                if (bytes + encoded > 2048) break
                bytes += encoded
                end += Character.charCount(code)
            }
            send(4, value.substring(start, end).encodeToByteArray())
            start = end
        }
    }
    fun key(vk: Int, down: Boolean) = send(5, byteArrayOf(vk.toByte(), if (down) 1 else 0))
}
