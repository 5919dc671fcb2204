package com.valnotix.touchbridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket

/**
 * Доступ к сети Wi-Fi телефона: привязка сокетов к `Network` с `TRANSPORT_WIFI`,
 * её IPv4-адрес и широковещательные адреса.
 */
class WifiRoute(context: Context) {
    private val manager = context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    /** Сеть Wi-Fi; null, если телефон не подключён к Wi-Fi. */
    val network: Network? = manager.allNetworks.firstOrNull { network ->
        manager.getNetworkCapabilities(network)?.hasTransport(
            NetworkCapabilities.TRANSPORT_WIFI
        ) == true
    }

    /** Привязать UDP-сокет к Wi-Fi */
    fun bind(socket: DatagramSocket) {
        // Throws IllegalStateException when the Wi-Fi network was absent at construction; later
        // connections are not picked up.
        val wifi = network ?: error("Телефон не подключён к Wi-Fi")
        wifi.bindSocket(socket)
    }

    /** Привязать TCP-сокет к Wi-Fi */
    fun bind(socket: Socket) {
        val wifi = network ?: error("Телефон не подключён к Wi-Fi")
        wifi.bindSocket(socket)
    }

    /**
     * Первый IPv4-адрес телефона в сети Wi-Fi или null, если его нет.
     */
    fun localIpv4(): String? {
        val wifi = network ?: return null
        return manager.getLinkProperties(wifi)
            ?.linkAddresses
            ?.firstNotNullOfOrNull { it.address as? Inet4Address }
            ?.hostAddress
    }

    /**
     * Широковещательные адреса IPv4-подсетей Wi-Fi плюс глобальный `255.255.255.255`
     * (или адрес из системного свойства [BROADCAST_PROPERTY]).
     */
    fun broadcastAddresses(): List<InetAddress> {
        val wifi = network ?: return emptyList()
        val out = mutableSetOf<InetAddress>()
        manager.getLinkProperties(wifi)?.linkAddresses?.forEach { linkAddress ->
            val inet4 = linkAddress.address as? Inet4Address ?: return@forEach
            // Clamping keeps the partial-byte shift between 1 and 7 for any reported prefix.
            val prefix = linkAddress.prefixLength.coerceIn(0, 32)
            val address = inet4.address
            // Байт маски подсети; адрес с единицами во всех битах хоста
            val broadcast = ByteArray(4) { index ->
                val maskByte = when {
                    prefix >= 8 * (index + 1) -> 0xFF
                    prefix <= 8 * index -> 0x00
                    else -> (0xFF shl (8 - (prefix - 8 * index))) and 0xFF
                }
                ((address[index].toInt() and maskByte) or maskByte.inv()).toByte()
            }
            out += InetAddress.getByAddress(broadcast)
        }
        // The global address comes from a setting, so that runs and tests can point it at this machine.
        out += InetAddress.getByName(System.getProperty(BROADCAST_PROPERTY, "255.255.255.255"))
        return out.toList()
    }

    companion object {
        const val BROADCAST_PROPERTY = "touchbridge.broadcast"
    }
}
