/*
 * Drives MainActivity under Robolectric through its Flutter method channels the way the Dart side
 * would, and checks the answers: the IAP bridge refusing without a key, the screen metrics, UDP
 * discovery against a local responder, and the game launch intent. call() sends a MethodCall over
 * the engine's binary messenger and pumps the main looper until a Result callback has fired.
 * wifiWith() gives the shadow ConnectivityManager link addresses for the network that WifiRoute
 * picks, so that broadcast and discovery targets come from those addresses.
 */
package com.valnotix.touchbridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already taken
     * through create, start and resume by setup().
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Sends a call as the Dart side would and returns its answer. */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = MainActivity.CHANNEL): Any? {
        var answer: Any? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            // A null success is stored as the string "null" so the wait below can tell an answer
            // of null from no answer yet; errors and notImplemented also become strings the tests
            // compare against.
            override fun success(result: Any?) { answer = result ?: "null" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Pumps the main looper until one of the callbacks has run, and fails after five seconds
        // naming the method.
        awaitOnMain(method) { answer != null }
        return answer
    }

    /** Gives the phone's Wi-Fi network the addresses (with prefixes) and returns its route. */
    private fun wifiWith(vararg addresses: String): WifiRoute {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val route = WifiRoute(activity)
        shadowOf(manager).setLinkProperties(route.network!!, LinkProperties().apply { addresses.forEach { addLinkAddress(LinkAddress(it)) } })
        return route
    }

    @Test
    fun theFlutterSideReachesIapMetricsDiscoveryAndTheScreens() {
        // With no IAP key configured, both load and purchase answer with the MISSING_IAP_KEY error
        // code.
        assertEquals("error MISSING_IAP_KEY", call("load", channel = HuaweiIapBridge.CHANNEL))
        assertEquals("error MISSING_IAP_KEY", call("purchase", channel = HuaweiIapBridge.CHANNEL))

        val metrics = call("screenMetrics") as Map<*, *>
        assertEquals("robolectric:robolectric:robolectric", metrics["profileId"])
        assertEquals(160.0, metrics["xdpi"])
        assertEquals(100, metrics["confidenceScore"])

        // A loopback /8 keeps discovery on this machine; the responder binds the wildcard address
        // on a free port, and that port is what discover is told to use.
        wifiWith("127.0.0.1/8")
        DatagramSocket(InetSocketAddress(0)).use { responder ->
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(256), 256)
                responder.receive(packet)
                assertEquals(Proto.DISCOVERY_REQUEST, String(packet.data, 0, packet.length))
                // The reply is the response prefix, then the name and the port separated by "|";
                // discover turns it into host (the sender's address), name and port.
                val reply = "${Proto.DISCOVERY_RESPONSE_PREFIX}Test PC|7800".toByteArray()
                responder.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
            assertEquals(mapOf("host" to "127.0.0.1", "name" to "Test PC", "port" to 7800),
                call("discover", mapOf("port" to responder.localPort)))
        }

        // startGame answers null and starts GameActivity, copying host, port, link and
        // videoProfile into the intent extras.
        assertEquals("null", call("startGame", mapOf("host" to "127.0.0.1", "port" to 7800, "link" to "WIFI", "videoProfile" to 3)))
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(listOf("127.0.0.1", 7800, "WIFI", 3),
            listOf(game.getStringExtra("host"), game.getIntExtra("port", 0), game.getStringExtra("link"), game.getIntExtra("videoProfile", 0)))

        // Unknown method names answer notImplemented.
        assertEquals("notImplemented", call("bogus"))
    }

    @Test
    fun onlyThePurchaseRequestCodeIsConsumed() {
        val bridge = HuaweiIapBridge(activity)
        // Any request code other than REQUEST_PURCHASE is left unconsumed (false); the purchase
        // code is consumed even when the data is null.
        assertFalse(bridge.onActivityResult(HuaweiIapBridge.REQUEST_PURCHASE + 1, null))
        assertTrue(bridge.onActivityResult(HuaweiIapBridge.REQUEST_PURCHASE, null))
    }

    @Test
    fun broadcastAddressesCoverEachSubnetAndTheSetting() {
        val route = wifiWith("192.168.1.77/24", "10.1.2.3/8")
        assertEquals(listOf("192.168.1.255", "10.255.255.255", System.getProperty(WifiRoute.BROADCAST_PROPERTY)),
            route.broadcastAddresses().map(InetAddress::getHostAddress))
    }
}
