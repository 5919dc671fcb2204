/*
 * Holds the current accumulated motion, buttons and flags, and sends them as fixed-size packets
 * written by PacketWriter over a Transport. Callers update that state and then call sendNow.
 * sendNow writes inline on the caller's thread when allowed; otherwise it appends a snapshot to a
 * 256-slot ring queue. A pulse thread drains the queue and, when the wire has been idle for a
 * heartbeat period, resends the current state, while an echo thread turns echoes into RTT, jitter
 * and server flags. The inFlight flag under queueLock lets only one of these paths own the wire at
 * a time, queued states go out only after start, and stop flushes a final state before closing the
 * transport.
 */
package com.valnotix.touchbridge

import android.util.Log

/**
 * Sends state packets over [Transport], either inline or through a bounded queue,
 * with a heartbeat resending the current state when the wire is idle.
 */
class StateSender(
    private val transport: Transport,
    val wifiMode: Boolean,
    val smoothingLevel: Int = 0,
    private val inlineSend: Boolean = false,
) {
    /**
     * Reused for every outgoing packet; it is touched only inside wireLock in sendPacket.
     */
    private val buf = ByteArray(Proto.PACKET_SIZE)
    /**
     * Used only by the echo thread as its receive buffer.
     */
    private val echoBuf = ByteArray(64)
    @Volatile var sentCount: Long = 0L
    /**
     * Microseconds from a state's capture to the completion of its last successful send, clamped
     * at zero.
     */
    @Volatile var localQueueUs: Long = 0L
    @Volatile var rttUs: Long = 0L
    @Volatile var jitterUs: Long = 0L
    // Server flags piggybacked on echo: bit0 pointer input neutral, bit1 pointer guard failed.
    @Volatile var serverFlags: Int = 0
    /**
     * Wall-clock time of the last readable echo, used by linkAlive. lastEchoNanos holds the
     * monotonic equivalent used to gate inline sends.
     */
    @Volatile var lastEchoMs: Long = 0L
    /**
     * Cleared only by stop; both worker loops exit once they observe it false.
     */
    @Volatile var alive = true
    @Volatile private var lastEchoNanos: Long = 0L
    @Volatile var inlineSentCount: Long = 0L
    @Volatile var droppedQueueStates: Long = 0L

    // Accumulated motion and button/flag state carried by each packet.
    @Volatile var accSubX: Long = 0L
    @Volatile var accSubY: Long = 0L
    @Volatile var buttons: Int = 0
    @Volatile var flags: Int = 0

    /**
     * Origin for nowUs, so packet timestamps count microseconds since construction.
     */
    private val startNs = System.nanoTime()
    /**
     * Changed only under wireLock and wraps to 16 bits.
     */
    private var seq = 0
    private var pulse: Thread? = null
    private var echo: Thread? = null
    /**
     * nextTicket grows by one per sendNow under queueLock. sentTicket is the highest ticket whose
     * send was attempted, even if that send failed, and stop waits on it.
     */
    private var nextTicket = 0L
    @Volatile private var sentTicket = 0L
    /**
     * queueLock guards the ring arrays, head/size, inFlight and nextTicket; wireLock serializes
     * packet encoding and transmission.
     */
    private val queueLock = Object()
    private val wireLock = Object()
    /**
     * Parallel arrays form a ring whose live entries are queueHead through queueHead+queueSize-1,
     * modulo QUEUE_CAPACITY.
     */
    private val queueTicket = LongArray(QUEUE_CAPACITY)
    private val queueAccX = LongArray(QUEUE_CAPACITY)
    private val queueAccY = LongArray(QUEUE_CAPACITY)
    private val queueButtons = IntArray(QUEUE_CAPACITY)
    private val queueFlags = IntArray(QUEUE_CAPACITY)
    private val queueTimeUs = LongArray(QUEUE_CAPACITY)
    private var queueHead = 0
    private var queueSize = 0
    /**
     * True while one sender owns the wire. sendNow, takeQueued and claimHeartbeat set it under
     * queueLock, and releaseWire clears it.
     */
    private var inFlight = false
    @Volatile private var lastWireNanos: Long = 0L
    /**
     * Snapshot filled by takeQueued or claimHeartbeat under queueLock, then read only by the pulse
     * thread for its sendPacket call.
     */
    private var workTicket = 0L
    private var workAccX = 0L
    private var workAccY = 0L
    private var workButtons = 0
    private var workFlags = 0
    private var workTimeUs = 0L

    // Atomic read-modify-write on the pixel accumulator.
    @Synchronized
    fun addMotionSub(dx: Long, dy: Long) {
        // Shares the instance monitor with sendNow and claimHeartbeat, so their snapshots never
        // see X updated without Y.
        accSubX += dx
        accSubY += dy
    }

    /**
     * False until the first echo arrives, and false again once 1000 ms pass without another echo.
     */
    fun linkAlive(): Boolean =
        lastEchoMs != 0L && (System.currentTimeMillis() - lastEchoMs) < 1000

    private fun nowUs(): Long = (System.nanoTime() - startNs) / 1000

    fun start() {
        // Heartbeat period is 20 ms on Wi-Fi and 50 ms on cable.
        val periodMs = if (wifiMode) WIFI_HEARTBEAT_MS else CABLE_HEARTBEAT_MS
        val heartbeatNs = periodMs * 1_000_000L

        pulse = Thread {
            raiseSenderPriority()
            while (alive) {
                // Waits until the next heartbeat is due, clamped to [1, period]. On Wi-Fi with the
                // last send 5 ms ago this gives 15 ms; overdue, or with lastWireNanos still 0, it
                // gives 1 ms.
                val waitMs = ((heartbeatNs - (System.nanoTime() - lastWireNanos)) / 1_000_000L)
                    .coerceIn(1L, periodMs)
                // Queued states take precedence over a heartbeat. The finally block clears
                // inFlight even if sendPacket throws.
                if (takeQueued(waitMs) || claimHeartbeat(heartbeatNs)) {
                    try {
                        sendPacket(workAccX, workAccY, workButtons, workFlags, workTimeUs, workTicket)
                    } finally {
                        releaseWire()
                    }
                }
            }
        }.apply {
            isDaemon = true
            name = "TouchBridge-input-send"
            start()
        }
        // Immediate first packet.
        sendNow()

        echo = Thread {
            while (alive) {
                val n = transport.receive(echoBuf)
                // Reads that return no bytes are ignored and the loop reads again.
                if (n <= 0) continue
                val phoneUs = PacketWriter.readEchoPhoneTimeUs(echoBuf, n)
                if (phoneUs >= 0) {
                    // The difference is taken modulo 2^32, so a wrapped clock still yields the
                    // right value. For example, phoneUs 0xFFFFFF00 against now 0x00000100 gives
                    // 512 µs.
                    val nowTruncated = (nowUs() and 0xFFFFFFFFL)
                    val rtt = (nowTruncated - phoneUs) and 0xFFFFFFFFL
                    // Samples of 5 s or more leave rttUs and jitterUs untouched, but serverFlags
                    // and the echo times below still update.
                    if (rtt < MAX_VALID_RTT_US) {
                        val prev = rttUs
                        rttUs = rtt
                        // Smoothed jitter: EMA of |Δrtt| between consecutive samples
                        if (prev > 0) {
                            val delta = kotlin.math.abs(rtt - prev)
                            // The first delta seeds jitter; each later sample weighs 7/8 old and
                            // 1/8 new. For example, jitter 800 with delta 1600 gives (5600+1600)/8
                            // = 900.
                            jitterUs = if (jitterUs == 0L) delta else (jitterUs * 7 + delta) / 8
                        }
                    }
                    serverFlags = PacketWriter.readEchoServerFlags(echoBuf, n)
                    lastEchoMs = System.currentTimeMillis()
                    lastEchoNanos = System.nanoTime()
                }
            }
        }.apply {
            isDaemon = true
            name = "TouchBridge-input-echo"
            start()
        }
    }

    // Sends the current state inline when the link is fresh and the wire idle,
    // otherwise queues it. Returns the state's ticket.
    @Synchronized
    fun sendNow(): Long {
        val nowNs = System.nanoTime()
        val nowUs = (nowNs - startNs) / 1000
        val ticket: Long
        synchronized(queueLock) {
            ticket = ++nextTicket
            if (inlineSend && alive && queueSize == 0 && !inFlight &&
                lastEchoNanos != 0L && nowNs - lastEchoNanos < INLINE_MAX_ECHO_AGE_NS) {
                // Claiming inFlight here keeps the pulse thread out of takeQueued and
                // claimHeartbeat until releaseWire runs.
                inFlight = true
            } else {
                enqueueLocked(ticket, nowUs)
                return ticket
            }
        }
        try {
            sendPacket(accSubX, accSubY, buttons, flags, nowUs, ticket)
            // Counts the attempt even when transport.send failed, because sendPacket catches the
            // exception.
            inlineSentCount++
        } finally {
            releaseWire()
        }
        return ticket
    }

    private fun enqueueLocked(ticket: Long, nowUs: Long) {
        // Coalesce with the last queued state when it is identical: only its
        // timestamp and ticket are updated. A full queue drops its oldest state.
        if (queueSize > 0) {
            // Index of the newest entry; for example, head 250 and size 10 give 259 % 256 = 3.
            val last = (queueHead + queueSize - 1) % QUEUE_CAPACITY
            if (queueButtons[last] == buttons && queueFlags[last] == flags &&
                queueAccX[last] == accSubX && queueAccY[last] == accSubY) {
                queueAccX[last] = accSubX
                queueAccY[last] = accSubY
                queueTimeUs[last] = nowUs
                queueTicket[last] = ticket
                queueLock.notify()
                return
            }
        }
        // A full queue advances the head, discarding the oldest state to make room.
        if (queueSize == QUEUE_CAPACITY) {
            queueHead = (queueHead + 1) % QUEUE_CAPACITY
            queueSize--
            droppedQueueStates++
        }
        val tail = (queueHead + queueSize) % QUEUE_CAPACITY
        queueAccX[tail] = accSubX
        queueAccY[tail] = accSubY
        queueButtons[tail] = buttons
        queueFlags[tail] = flags
        queueTimeUs[tail] = nowUs
        queueTicket[tail] = ticket
        queueSize++
        queueLock.notify()
    }

    private fun takeQueued(maxWaitMs: Long): Boolean {
        synchronized(queueLock) {
            if (alive && (queueSize == 0 || inFlight)) {
                // Waits only when nothing can be taken. Because notify or a spurious wakeup can
                // end the wait early, the condition is checked again below.
                try { queueLock.wait(maxWaitMs) } catch (_: InterruptedException) {}
            }
            if (queueSize == 0 || inFlight) return false
            inFlight = true
            workAccX = queueAccX[queueHead]
            workAccY = queueAccY[queueHead]
            workButtons = queueButtons[queueHead]
            workFlags = queueFlags[queueHead]
            workTimeUs = queueTimeUs[queueHead]
            workTicket = queueTicket[queueHead]
            queueHead = (queueHead + 1) % QUEUE_CAPACITY
            queueSize--
            return true
        }
    }

    /**
     * Locks the instance monitor before queueLock, the same order sendNow uses. A heartbeat reuses
     * sentTicket, so it never advances the ticket stop waits for.
     */
    private fun claimHeartbeat(heartbeatNs: Long): Boolean {
        synchronized(this) { synchronized(queueLock) {
            // The 1 ms slack lets a Wi-Fi heartbeat fire once 19 ms have passed since the last
            // send.
            if (!alive || queueSize != 0 || inFlight ||
                System.nanoTime() - lastWireNanos < heartbeatNs - HEARTBEAT_SLACK_NS) return false
            inFlight = true
            workAccX = accSubX
            workAccY = accSubY
            workButtons = buttons
            workFlags = flags
            workTimeUs = nowUs()
            workTicket = sentTicket
            return true
        } }
    }

    private fun releaseWire() {
        // Wakes the pulse thread if states were queued while the wire was held.
        synchronized(queueLock) { inFlight = false; if (queueSize > 0) queueLock.notify() }
    }

    private fun raiseSenderPriority() {
        try {
            // If the Android priority call throws anything, it falls back to the highest Java
            // thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (_: Throwable) {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
        }
    }

    private fun sendPacket(
        accX: Long,
        accY: Long,
        buttons: Int,
        flags: Int,
        capturedUs: Long,
        ticket: Long,
    ) {
        // Serializes inline and pulse sends so the shared buffer and seq are never written
        // concurrently.
        synchronized(wireLock) {
            seq = (seq + 1) and 0xFFFF
            PacketWriter.writeState(buf, seq, capturedUs, accX, accY, buttons, flags, smoothingLevel)
            try {
                transport.send(buf, buf.size)
                localQueueUs = (nowUs() - capturedUs).coerceAtLeast(0)
                sentCount++
            } catch (e: Exception) {
                Log.w("TouchBridge", "send failed: ${e.message}")
            } finally {
                // Runs even after a failed send, so heartbeat timing moves forward and stop's wait
                // can finish.
                lastWireNanos = System.nanoTime()
                if (ticket > sentTicket) sentTicket = ticket
            }
        }
    }

    // Returns true if echo arrived within timeoutMs.
    fun awaitEcho(timeoutMs: Long): Boolean {
        // Polls every 20 ms. rttUs is never reset, so once any valid sample exists this returns
        // true at once, and an interrupt ends the wait with false.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (rttUs > 0) return true
            try { Thread.sleep(20) } catch (_: InterruptedException) { break }
        }
        return false
    }

    /**
     * Tests a bit of the latest echo's flags, so this is false before any echo arrives.
     */
    fun pointerInputNeutral(): Boolean =
        serverFlags and Proto.SERVER_FLAG_POINTER_NEUTRAL != 0

    fun pointerGuardFailed(): Boolean =
        serverFlags and Proto.SERVER_FLAG_POINTER_GUARD_FAILED != 0

    /**
     * Sends or queues the final state, then waits up to 100 ms, polling every 2 ms, for its ticket
     * to be attempted. Only after that does it stop the loops, wake and interrupt both threads,
     * and close the transport.
     */
    fun stop() {
        val ticket = sendNow()
        val deadline = System.nanoTime() + 100_000_000L
        while (sentTicket < ticket && System.nanoTime() < deadline) {
            try { Thread.sleep(2) } catch (_: InterruptedException) { break }
        }
        alive = false
        synchronized(queueLock) { queueLock.notifyAll() }
        pulse?.interrupt()
        echo?.interrupt()
        transport.close()
    }

    companion object {
        private const val MAX_VALID_RTT_US = 5_000_000L
        private const val QUEUE_CAPACITY = 256
        private const val CABLE_HEARTBEAT_MS = 50L
        private const val WIFI_HEARTBEAT_MS = 20L
        private const val HEARTBEAT_SLACK_NS = 1_000_000L
        /**
         * Inline sending requires an echo within the last 250 ms.
         */
        private const val INLINE_MAX_ECHO_AGE_NS = 250_000_000L
    }
}
