/*
 * Implements Transport over one TCP socket. connect builds the socket, optionally routed through
 * wifiRoute, with Nagle off, a 4 s connect limit and a 2 s read timeout, and send and receive then
 * use its streams.
 */
package com.valnotix.touchbridge

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class TcpTransport(
    private val host: String,
    private val port: Int,
    private val wifiRoute: WifiRoute? = null
) : Transport {
    private var socket: Socket? = null

    @Throws(IOException::class)
    override fun connect() {
        val s = Socket()
        wifiRoute?.bind(s)
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(host, port), 4000)
        s.soTimeout = 2000
        socket = s
    }

    @Throws(IOException::class)
    override fun send(buf: ByteArray, len: Int) {
        socket?.getOutputStream()?.write(buf, 0, len)
    }

    /**
     * Returns -1 before connect, at end of stream and on any error, including a read timeout.
     */
    override fun receive(buf: ByteArray): Int {
        return try {
            socket?.getInputStream()?.read(buf) ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    override fun close() {
        try { socket?.close() } catch (e: Exception) {}
    }
}
