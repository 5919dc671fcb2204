/*
 * Registers two method channels on the Flutter engine. One goes to the IAP bridge, and the other
 * serves screen metrics and PC discovery and launches the game or PC-control screens. Discovery
 * runs on its own thread and posts its reply to the main thread. Activity results go to the IAP
 * bridge first and reach the default handling only when the bridge does not claim them.
 */
package com.valnotix.touchbridge

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: the Flutter UI's channels for IAP and for the app's own calls. */
class MainActivity : FlutterActivity() {
    private var iap: HuaweiIapBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The bridge is also kept in iap so that onActivityResult can forward results to it.
        val bridge = HuaweiIapBridge(this).also { iap = it }
        MethodChannel(messenger, HuaweiIapBridge.CHANNEL).setMethodCallHandler(bridge::handle)
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "screenMetrics" -> result.success(ScreenMetricsResolver.asChannelMap(this))
                "discover" -> Thread({
                    // runCatching turns a thrown discovery error into a failure value instead of
                    // letting it end the thread; port defaults to Proto.DEFAULT_PORT.
                    val found = runCatching { PcDiscovery.discover(this, call.argument<Int>("port") ?: Proto.DEFAULT_PORT) }
                    // The channel reply is sent from the main thread.
                    runOnUiThread {
                        // A null server is answered as success with null, so the Dart side sees
                        // that no PC was found rather than an error.
                        found.onSuccess { server ->
                            result.success(server?.let { mapOf("host" to it.host, "name" to it.name, "port" to it.port) })
                        }.onFailure { result.error("DISCOVERY_FAILED", it.message, null) }
                    }
                }, "TouchBridge-discovery").start()
                "startGame" -> {
                    // The arguments mirror GameActivity.intent and take the same defaults when
                    // missing; an unknown link name falls back to AUTO.
                    startActivity(GameActivity.intent(
                        this,
                        call.argument<String>("host").orEmpty(),
                        call.argument<Int>("port") ?: Proto.DEFAULT_PORT,
                        LinkMode.entries.firstOrNull { it.name == call.argument<String>("link") } ?: LinkMode.AUTO,
                        call.argument<String>("layout"),
                        call.argument<String>("sensitivity"),
                        call.argument<Int>("videoProfile") ?: 1,
                        VideoScaleMode.fromWire(call.argument<String>("videoScale")),
                    ))
                    // The reply goes out as soon as the launch is requested, not when the game
                    // screen closes.
                    result.success(null)
                }
                "openPcControl" -> {
                    startActivity(PcControlActivity.intent(
                        this,
                        call.argument<String>("host").orEmpty(),
                        call.argument<Int>("port") ?: Proto.DEFAULT_PORT,
                        call.argument<String>("token").orEmpty(),
                    ))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true return means the IAP bridge consumed this result, so the default handling is
        // skipped.
        if (iap?.onActivityResult(requestCode, data) == true) return
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val CHANNEL = "touchbridge/app"
    }
}
