/*
 * Tests StateSender's queueing, heartbeats, echo handling and stop over an in-memory Transport.
 * send() records a little-endian copy of each packet and, when echo is set, queues one reply built
 * from it. receive() hands that reply back or returns -1 after 20 ms without one. Packets are read
 * at fixed offsets: sequence at 2, phone time at 4, motion at 8, buttons at 16 and flags at 20.
 */
package com.valnotix.touchbridge

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StateSenderTest {
    /**
     * Written on the sender's thread and read on the test thread, hence copy-on-write.
     */
    private val sent = CopyOnWriteArrayList<ByteBuffer>()
    private val replies = LinkedBlockingQueue<ByteArray>()

    /** Answers the next state with [echo] of it, once, when set. */
    @Volatile private var echo: ((ByteBuffer) -> ByteArray?)? = null
    private val transport = object : Transport {
        override fun connect() = Unit
        override fun send(buf: ByteArray, len: Int) {
            // Cut to len and copied, so the record holds only this packet's bytes and doesn't
            // depend on buf.
            val packet = ByteBuffer.wrap(buf.copyOf(len)).order(ByteOrder.LITTLE_ENDIAN)
            sent += packet
            // echo is cleared after one use, so only one state is answered.
            echo?.invoke(packet)?.let { replies += it; echo = null }
        }
        override fun receive(buf: ByteArray): Int {
            // An interrupt while polling counts as no data.
            val reply = try { replies.poll(20, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null } ?: return -1
            reply.copyInto(buf)
            return reply.size
        }
        override fun close() = Unit
    }
    private val sender = StateSender(transport, wifiMode = false)

    @After
    fun stop() = sender.stop()

    /**
     * Copies the state's phone time (read unsigned) minus the shift into the echo, wrapping to 32
     * bits; a larger shift makes the echo look older, so the RTT comes out longer. The server
     * flags are written only when the echo has 12 bytes, so a size of 8 leaves them out.
     */
    private fun echoOf(phoneTimeShiftUs: Long, serverFlags: Int, size: Int = Proto.ECHO_SIZE) = { state: ByteBuffer ->
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(Proto.MAGIC).put(Proto.TYPE_ECHO).putShort(0)
            .putInt(((state.getInt(4).toLong() and 0xFFFFFFFFL) - phoneTimeShiftUs).toInt())
            .apply { if (size >= 12) putInt(serverFlags) }.array()
    }

    private fun await(what: String, done: () -> Boolean) = awaitOnMain(what, 3_000, done)

    @Test
    fun identicalQueuedStatesCoalesceAndAFullQueueDropsItsOldest() {
        // 300 identical idle states coalesce into one queued state, and none is dropped.
        repeat(300) { sender.sendNow() }
        assertEquals(0L, sender.droppedQueueStates)
        // Every added motion makes a distinct state. With the idle one that is 300 states for 256
        // places, so 300 − 256 = 44 are dropped.
        repeat(299) { sender.addMotionSub(1, 0); sender.sendNow() }
        assertEquals(44L, sender.droppedQueueStates)
        sender.start()
        await("the queue to drain") { sent.size >= 256 }
        // The 44 oldest states (the idle one and motion 1..43) were dropped.
        assertEquals(44, sent[0].getInt(8))
        // The motion accumulates by 1 per state, so the last state carries 299.
        assertEquals(299, sent[255].getInt(8))
    }

    @Test
    fun heartbeatsResendTheStateWhileIdle() {
        sender.buttons = Action.W.mask
        sender.start()
        // Four packets means the first state plus three heartbeats; they carry sequence numbers 1
        // to 4 and the same W buttons.
        await("three heartbeats") { sent.size >= 4 }
        assertTrue(sent.all { it.getInt(16) == Action.W.mask })
        assertEquals((1..4).toList(), sent.take(4).map { it.getShort(2).toInt() })
    }

    @Test
    fun echoesSetRttJitterAndServerFlagsButNotForStaleOrPartialOnes() {
        // An 8-byte echo has no flags field and leaves rttUs at 0.
        echo = echoOf(1_000, Proto.SERVER_FLAG_POINTER_NEUTRAL, size = 8)
        sender.start()
        await("a partial echo") { echo == null && replies.isEmpty() }
        assertEquals(0L, sender.rttUs)

        // An echo 6,000,000 µs (6 s) old sets no RTT, but its server flags still take effect.
        echo = echoOf(6_000_000, Proto.SERVER_FLAG_POINTER_GUARD_FAILED)
        await("a stale echo") { sender.pointerGuardFailed() }
        assertEquals(0L, sender.rttUs)

        echo = echoOf(1_000, Proto.SERVER_FLAG_POINTER_NEUTRAL)
        assertTrue(sender.awaitEcho(3_000))
        assertTrue(sender.pointerInputNeutral() && !sender.pointerGuardFailed() && sender.linkAlive())
        val first = sender.rttUs
        // A shift of 5,000 instead of 1,000 adds about 4 ms to the RTT.
        echo = echoOf(5_000, Proto.SERVER_FLAG_POINTER_NEUTRAL)
        await("a slower echo") { sender.rttUs >= first + 3_000 }
        // The first jitter sample is the whole change in RTT, about 4 ms.
        assertTrue(sender.jitterUs in 2_000L..6_000L)
    }

    @Test
    fun stopFlushesTheLastState() {
        sender.start()
        await("the first state") { sent.isNotEmpty() }
        sender.buttons = Action.MOUSE1.mask
        sender.flags = Proto.FLAG_ADS
        // stop() sends the final state before it returns; FLAG_SMOOTHING_FIELD is set along with
        // whatever flags were given.
        sender.stop()
        assertEquals(Action.MOUSE1.mask, sent.last().getInt(16))
        assertEquals(Proto.FLAG_ADS or Proto.FLAG_SMOOTHING_FIELD, sent.last().get(20).toInt())
    }
}
