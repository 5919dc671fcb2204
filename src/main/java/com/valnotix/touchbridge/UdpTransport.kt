/*
 * Implements Transport over a connected UDP socket. connect binds an ephemeral local port, applies
 * wifiRoute, fixes the peer and sets a 2 s receive timeout. send reuses one preallocated packet,
 * so send calls must not overlap, while receive builds a fresh packet on each call.
 */
package com.valnotix.touchbridge

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class UdpTransport(private val host: String, private val port: Int, private val wifiRoute: WifiRoute) : Transport {
    private var socket: DatagramSocket? = null
    private var packet: DatagramPacket? = null

    @Throws(IOException::class)
    override fun connect() {
        val address = InetAddress.getByName(host)
        val udpSocket = DatagramSocket(null)
        udpSocket.bind(InetSocketAddress(0))
        wifiRoute.bind(udpSocket)
        udpSocket.connect(address, port)
        udpSocket.soTimeout = 2000
        try {
            udpSocket.trafficClass = INPUT_TRAFFIC_CLASS
        } catch (_: Exception) {
        }
        socket = udpSocket
        packet = DatagramPacket(ByteArray(Proto.PACKET_SIZE), Proto.PACKET_SIZE, address, port)
    }

    @Throws(IOException::class)
    override fun send(buf: ByteArray, len: Int) {
        val datagram = packet ?: return
        // setData resets the length to buf.size, so the length must be set after it.
        datagram.setData(buf)
        datagram.length = len
        socket?.send(datagram)
    }

    override fun receive(buf: ByteArray): Int {
        val udpSocket = socket ?: return -1
        return try {
            val datagram = DatagramPacket(buf, buf.size)
            udpSocket.receive(datagram)
            // A datagram longer than buf is cut to buf.size, and a timeout returns -1.
            datagram.length
        } catch (_: Exception) {
            -1
        }
    }

    override fun close() {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Written to the socket's traffic class on connect; if the platform refuses it, the
         * default stays.
         */
        const val INPUT_TRAFFIC_CLASS = 0xC0
    }
}
