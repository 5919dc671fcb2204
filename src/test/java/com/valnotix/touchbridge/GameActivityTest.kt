/*
 * Runs a real GameActivity over the cable link against a local TCP server and checks that touches
 * arrive as state packets. A daemon thread cuts the byte stream into fixed-size packets and queues
 * them. arrives drains that queue to the newest packet and waits on the main thread until a check
 * on its buttons and motion totals holds. Touches are placed as fractions of the view size on the
 * default layout in landscape.
 */
package com.valnotix.touchbridge

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLiveSurfaceView::class], qualifiers = "w891dp-h411dp-land")
class GameActivityTest {
    @Test
    fun touchesOnTheGameScreenReachThePcOverTheCableLink() {
        // Port 0 asks for any free port; the server accepts one connection on loopback.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val packets = LinkedBlockingQueue<ByteBuffer>()
            thread(isDaemon = true) {
                val input = DataInputStream(server.accept().getInputStream())
                while (true) {
                    // readFully blocks until a whole packet is in, so the stream is split only by
                    // PACKET_SIZE.
                    val packet = ByteArray(Proto.PACKET_SIZE).also(input::readFully)
                    packets += ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                }
            }
            var last: ByteBuffer? = null
            fun arrives(what: String, check: (buttons: Int, x: Int, y: Int) -> Boolean) = awaitOnMain(what) {
                generateSequence { packets.poll() }.forEach { last = it }
                // Offsets follow PacketWriter: buttons at 16, motion X at 8 and Y at 12. Only the
                // newest packet counts, since each one carries the current buttons and running
                // totals.
                last?.let { check(it.getInt(16), it.getInt(8), it.getInt(12)) } == true
            }
            val intent = GameActivity.intent(RuntimeEnvironment.getApplication(), "127.0.0.1", server.localPort, LinkMode.CABLE)
            val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
            val activity = controller.get()
            val view = find<GameView>(activity.window.decorView)!!
            val w = view.width.toFloat()
            val h = view.height.toFloat()
            // A first state with no buttons shows that the connect thread finished and the sender
            // started.
            arrives("the first state") { buttons, _, _ -> buttons == 0 }

            // The point at 90 % across and 70 % down is expected to be the fire button on the
            // default layout.
            view.touch(ACTION_DOWN, 0.9f * w, 0.7f * h)
            arrives("fire pressed") { buttons, _, _ -> buttons and Action.MOUSE1.mask != 0 }
            view.touch(ACTION_UP, 0.9f * w, 0.7f * h)
            arrives("fire released") { buttons, _, _ -> buttons and Action.MOUSE1.mask == 0 }

            view.touch(ACTION_DOWN, 0.5f * w, 0.45f * h)
            view.touch(ACTION_MOVE, 0.6f * w, 0.45f * h)
            view.touch(ACTION_UP, 0.6f * w, 0.45f * h)
            // A purely horizontal swipe must raise the X total while Y stays exactly 0.
            arrives("a swipe right") { _, x, y -> x > 0 && y == 0 }

            view.touch(ACTION_DOWN, 0.15f * w, 0.7f * h)
            view.touch(ACTION_MOVE, 0.15f * w, 0.45f * h)
            // Dragging the left stick up must hold W alone, with neither S nor LSHIFT.
            arrives("the stick held up") { buttons, _, _ ->
                buttons and (Action.W.mask or Action.S.mask or Action.LSHIFT.mask) == Action.W.mask
            }
            controller.pause().stop().destroy()
        }
    }
}
