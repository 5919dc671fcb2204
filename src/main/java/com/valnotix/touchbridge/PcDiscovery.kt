/*
 * Finds a PC server on the current Wi-Fi network by UDP broadcast and returns its address, name
 * and port, or null when there is no Wi-Fi network or nothing answers in time. A socket on an
 * ephemeral port is bound to the Wi-Fi route, then up to three rounds each broadcast the request
 * and listen briefly, and the first reply carrying the expected prefix wins.
 */
package com.valnotix.touchbridge

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

object PcDiscovery {
    @Throws(IOException::class)
    fun discover(context: Context, port: Int, timeoutMs: Long = 2_500L): DiscoveredServer? {
        val route = WifiRoute(context)
        if (route.network == null) return null
        val request = Proto.DISCOVERY_REQUEST.toByteArray(Charsets.US_ASCII)
        val response = ByteArray(256)
        val deadline = System.currentTimeMillis() + timeoutMs
        Log.i("TouchBridge", "searching PC via Wi-Fi ${route.localIpv4() ?: "without IPv4"}")
        return DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.broadcast = true
            socket.bind(InetSocketAddress(0))
            route.bind(socket)
            // Each round listens at most 700 ms, capped by the overall deadline, so with the
            // default 2500 ms all three rounds fit. A failed send to one broadcast address is
            // ignored.
            repeat(3) {
                route.broadcastAddresses().forEach {
                    runCatching { socket.send(DatagramPacket(request, request.size, it, port)) }
                }
                val attemptDeadline = minOf(deadline, System.currentTimeMillis() + 700)
                while (System.currentTimeMillis() < attemptDeadline) {
                    // Kept at least 1 because a socket timeout of 0 would wait forever.
                    socket.soTimeout = (attemptDeadline - System.currentTimeMillis()).coerceAtLeast(1).toInt()
                    val packet = DatagramPacket(response, response.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    val reply = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    if (!reply.startsWith(Proto.DISCOVERY_RESPONSE_PREFIX)) continue
                    val parts = reply.removePrefix(Proto.DISCOVERY_RESPONSE_PREFIX).split('|')
                    // A reply of "TOUCHBRIDGE_HERE_V1|Desk|7756" gives name Desk and port 7756; a
                    // missing or non-numeric port falls back to the port that was queried.
                    val discoveredPort = parts.getOrNull(1)?.toIntOrNull() ?: port
                    Log.i("TouchBridge", "found PC at ${packet.address.hostAddress}:$discoveredPort")
                    val host = packet.address.hostAddress ?: continue
                    return@use DiscoveredServer(
                        host = host,
                        name = parts.firstOrNull()?.takeUnless { it.isBlank() }.orEmpty(),
                        port = discoveredPort,
                    )
                }
            }
            null
        }.also {
            if (it == null) Log.w("TouchBridge", "PC discovery timed out on Wi-Fi ${route.localIpv4()}")
        }
    }
}
