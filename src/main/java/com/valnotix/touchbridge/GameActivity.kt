/*
 * Builds the game screen from its launch extras and wires input, link and video together. The link
 * choice picks UDP over the Wi-Fi route or TCP, and a StateSender wraps that transport and is
 * handed to GameView, which feeds it input. GameView is stacked over a video surface, and the
 * video client starts only once that surface exists. The sender starts only after the transport
 * connects on a background thread, and only if the activity is still alive. onDestroy stops video
 * and sender, while sensors follow onResume and onPause.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * The game screen: joins GameView to the PC through a StateSender over the chosen link, with the
 * game's video from port + 1 under the controls.
 */
class GameActivity : Activity() {
    private var sender: StateSender? = null
    private var video: VideoStreamClient? = null
    private lateinit var gameView: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A missing host extra becomes an empty string rather than null, so the transports always
        // receive a String.
        val host = intent.getStringExtra("host")?.trim().orEmpty()
        val port = intent.getIntExtra("port", Proto.DEFAULT_PORT)
        val route = WifiRoute(this)
        // Matching on the enum name makes an unknown or missing link fall back to AUTO instead of
        // throwing as valueOf would.
        val link = LinkMode.entries.firstOrNull { it.name == intent.getStringExtra("link") } ?: LinkMode.AUTO
        // AUTO goes over Wi-Fi only when WifiRoute reports a network; CABLE, or AUTO without a
        // network, goes over TCP.
        val wifiMode = link == LinkMode.WIFI || (link == LinkMode.AUTO && route.network != null)
        // A stored layout is passed through ProEntitlement.sanitizeLayout before parsing; with no
        // layout extra the default layout is used.
        val layout = intent.getStringExtra("layout")
            ?.let { Layout.fromJson(ProEntitlement.sanitizeLayout(this, it)) } ?: Layout.defaultCs2()
        val sens = Sensitivity.fromJson(intent.getStringExtra("sensitivity"))
        val videoProfile = intent.getIntExtra("videoProfile", 1)
        val scaleMode = VideoScaleMode.fromWire(intent.getStringExtra("videoScale"))

        val transport = if (wifiMode) UdpTransport(host, port, route) else TcpTransport(host, port)
        // The same wifiMode flag picks the transport and sets inlineSend, so the sender's mode
        // always matches the link in use.
        val sender = StateSender(transport, wifiMode, sens.smoothingLevel(), inlineSend = wifiMode)
        this.sender = sender

        val screen = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val surface = CenterCropSurfaceView(this, scaleMode)
        screen.addView(surface, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        // Every layout pass hands the container's new right and bottom edges to the surface so its
        // crop follows size and rotation changes.
        screen.addOnLayoutChangeListener { _, _, _, right, bottom, _, _, _, _ -> surface.updateCrop(right, bottom) }
        // The display rotation is read once here, through the deprecated defaultDisplay, hence the
        // suppression.
        @Suppress("DEPRECATION")
        gameView = GameView(this, layout, sens, sender, windowManager.defaultDisplay.rotation)
        screen.addView(gameView, FrameLayout.LayoutParams(-1, -1))
        setContentView(screen)
        gameView.requestFocus()

        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // surfaceCreated can fire again after the surface is recreated, so this guard
                // keeps a single client while one is running.
                if (video != null) return
                // Video comes from the port after the input port, and the Wi-Fi route is passed
                // only in Wi-Fi mode; size and frame-rate updates are applied on the main thread.
                video = VideoStreamClient(host, port + 1, videoProfile, if (wifiMode) route else null, holder.surface,
                    { info -> runOnUiThread { surface.setVideoSize(info.width, info.height); surface.setVideoFrameRate(info.fps) } },
                    gameView::setVideoStatus).also { it.start() }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            // Clearing the client here lets the next surfaceCreated start a fresh one.
            override fun surfaceDestroyed(holder: SurfaceHolder) { video?.stop(); video = null }
        })

        // The link is connected off the main thread; a failed connect leaves the HUD on the lost link.
        Thread({
            try {
                transport.connect()
                // The isDestroyed check keeps a late connect from starting a sender that onDestroy
                // has already stopped.
                runOnUiThread { if (!isDestroyed) sender.start() }
            } catch (error: Exception) {
                // The failure is only logged, and the sender is never started, so no state goes
                // out.
                Log.w("TouchBridge", "link to $host:$port failed: ${error.message}")
            }
        }, "TouchBridge-connect").apply { isDaemon = true; start() }
    }

    override fun onResume() { super.onResume(); gameView.onResumeSensors() }

    override fun onPause() { gameView.onPauseSensors(); super.onPause() }

    override fun onDestroy() {
        video?.stop(); video = null
        sender?.stop(); sender = null
        super.onDestroy()
    }

    companion object {
        /**
         * The extra keys written here must match the ones onCreate reads; a null layout or
         * sensitivity JSON is read back as absent there.
         */
        fun intent(
            context: Context,
            host: String,
            port: Int = Proto.DEFAULT_PORT,
            link: LinkMode = LinkMode.AUTO,
            layoutJson: String? = null,
            sensitivityJson: String? = null,
            videoProfile: Int = 1,
            videoScale: VideoScaleMode = VideoScaleMode.FIT_WIDTH,
        ) = Intent(context, GameActivity::class.java).apply {
            putExtra("host", host); putExtra("port", port); putExtra("link", link.name)
            putExtra("layout", layoutJson); putExtra("sensitivity", sensitivityJson)
            putExtra("videoProfile", videoProfile); putExtra("videoScale", videoScale.name)
        }
    }
}
