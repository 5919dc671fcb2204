/*
 * Receives an H.264 stream over TCP and decodes it onto a Surface with MediaCodec, reconnecting
 * until stop. start runs reconnectLoop on a worker, which calls receiveOnce once per connection:
 * an optional token exchange, sending the profile mode, checking a 32-byte hello, then reading
 * length-prefixed frames. Frames go from the receiving thread through a bounded queue to a feeder
 * thread, which waits for input buffer indices handed over on the codec callback thread. Volatile
 * fields and the receivedAtNs map are shared across these threads to drive frame dropping and a
 * once-per-second status line. At 120 FPS, decoder lag, decoder setup failure or three slow
 * intervals switch the loop to the matching 60 FPS mode.
 */
package com.valnotix.touchbridge

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.roundToInt

/**
 * The hello is four magic bytes then seven little-endian ints, 4 + 28 = 32 bytes, all consumed by
 * receiveOnce.
 */
private const val VIDEO_HELLO_SIZE = 32

// Modes 2 and 4 are the 120 FPS profiles.
internal fun is120FpsProfileMode(mode: Int): Boolean = mode == 2 || mode == 4

// Maps a mode to its 60 FPS counterpart: 4 -> 3, anything else -> 1.
internal fun sixtyFpsProfileMode(mode: Int): Int =
    if (mode == 4) {
        3
    } else {
        // Mode 2 and any other value land here; reconnectLoop only calls this after
        // is120FpsProfileMode holds, so in practice 2 becomes 1.
        1
    }

/**
 * Frame header layout: an int size, an int flags and a long timestamp in microseconds, 4 + 4 + 8 =
 * 16 bytes, little-endian.
 */
private const val VIDEO_FRAME_HEADER_SIZE = 16

private const val VIDEO_FLAG_KEY_FRAME = 1

/**
 * Upper bound enforced by readFrame and also passed as KEY_MAX_INPUT_SIZE to the decoder.
 */
private const val VIDEO_MAX_FRAME_SIZE = 4 * 1024 * 1024

/**
 * Frames allowed to wait for the feeder; at 120 FPS that is 8333 µs × 4, about 33 ms, before the
 * connection is dropped.
 */
private const val VIDEO_DECODE_QUEUE_CAPACITY = 4

/**
 * When pcControlToken is null, no token is exchanged. onInfo and onStatus run on the receiver
 * thread, and onStatus also runs on the codec callback thread, so neither may assume the main
 * thread.
 */
class VideoStreamClient(
    private val host: String,
    private val port: Int,
    private val profileMode: Int,
    private val wifiRoute: WifiRoute?,
    private val surface: Surface,
    private val onInfo: (VideoStreamInfo) -> Unit,
    private val onStatus: (String) -> Unit,
    private val pcControlToken: String? = null
) {
    /**
     * Cleared by stop; the receiver, feeder and submit loops all check it, and the codec callback
     * stops handing out input buffers once it is false.
     */
    @Volatile private var running = false
    /**
     * Closed from other threads, by stop, the frame-rendered listener and onError, to break the
     * receiver out of its blocking read and end the connection.
     */
    @Volatile private var socket: Socket? = null
    private var worker: Thread? = null
    @Volatile private var codec: MediaCodec? = null
    @Volatile private var codecThread: HandlerThread? = null
    /**
     * Newest frame timestamp read off the wire; Long.MIN_VALUE until the first frame of a
     * connection arrives.
     */
    @Volatile private var latestReceivedTimestampUs = Long.MIN_VALUE
    /**
     * Maps each frame timestamp to its arrival time in nanoseconds; entries leave when the frame
     * is rendered or dropped, are pruned by recordReceived, and are cleared on release.
     */
    private val receivedAtNs = ConcurrentHashMap<Long, Long>()
    @Volatile private var transportBacklogUs = 0L
    /**
     * Set by the render listener after three slow intervals, read by reconnectLoop when the
     * connection fails, and reset whenever a 120 FPS attempt starts.
     */
    @Volatile private var fallbackTo60Requested = false

    fun start() {
        // A second start while running is ignored.
        if (running) return
        running = true
        // The daemon flag keeps this thread from holding the process open, and the raised priority
        // favours frame reading.
        worker = Thread(::reconnectLoop, "TouchBridge Video Receiver").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
    }

    fun stop() {
        // Clearing running first lets every loop exit. Closing the socket unblocks the read, and
        // the interrupt ends the retry sleep or a pending queue poll.
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        releaseCodec()
        worker?.interrupt()
        worker = null
    }

    private fun reconnectLoop() {
        // Out-of-range modes are clamped; for example, 7 becomes 4 and 0 becomes 1.
        var activeProfileMode = profileMode.coerceIn(1, 4)
        while (running) {
            try {
                // Clears any request left over from an earlier 120 FPS connection, so only this
                // one can trigger the fallback.
                if (is120FpsProfileMode(activeProfileMode)) fallbackTo60Requested = false
                onStatus(
                    if (activeProfileMode == profileMode) {
                        "видео: подключение…"
                    } else {
                        "видео: 120 FPS не удерживаются · подключаю 60 FPS…"
                    }
                )
                // This returns normally only once running is false; every connection problem
                // arrives here as an exception.
                receiveOnce(activeProfileMode)
            } catch (error: Exception) {
                // The fallback is one-way: once the mode is 60 FPS, is120FpsProfileMode is false
                // and later errors only retry that mode.
                if (
                    is120FpsProfileMode(activeProfileMode) &&
                    (
                        fallbackTo60Requested ||
                            error is VideoDecoderBehindException ||
                            error is VideoModeUnsupportedException
                        )
                ) {
                    // 4 becomes 3 and 2 becomes 1.
                    activeProfileMode = sixtyFpsProfileMode(activeProfileMode)
                    if (running) onStatus("видео: устройство не удержало 120 FPS → 60 FPS")
                } else if (running) {
                    onStatus("видео: ${shortError(error)}; беру свежий поток…")
                }
            } finally {
                // Runs after every attempt, so each connection starts with no socket and no
                // decoder.
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                socket = null
                releaseCodec()
            }

            if (running) {
                try {
                    // A 250 ms pause between attempts; an interrupt from stop leaves the loop.
                    Thread.sleep(250)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    private fun receiveOnce(activeProfileMode: Int) {
        val client = Socket()
        wifiRoute?.bind(client)
        client.tcpNoDelay = true
        try {
            // Traffic class is best effort; a refusal is ignored.
            client.trafficClass = 0x10
        } catch (_: Exception) {
        }
        client.receiveBufferSize = 32 * 1024
        // A 3 s gap with no bytes throws SocketTimeoutException, which shortError reports as no
        // new frames.
        client.soTimeout = 3000
        client.connect(InetSocketAddress(host, port), 4000)
        // Published only after connect succeeds, so other threads can close it.
        socket = client

        val output = client.getOutputStream()
        // Optional access token: 16-bit little-endian length, bytes, then a single-byte acknowledgement.
        pcControlToken?.let { token ->
            val tokenBytes = token.toByteArray(Charsets.UTF_8)
            // Checked before anything is written; for a 40-byte token, the length goes out as 40
            // then 0.
            require(tokenBytes.size in 32..128) { "неверный код доступа" }
            output.write(tokenBytes.size and 0xff)
            output.write(tokenBytes.size shr 8)
            output.write(tokenBytes)
            output.flush()
            // Any reply but 1, including end of stream, throws; reconnectLoop catches it and
            // retries after the pause.
            if (client.getInputStream().read() != 1) {
                throw SecurityException("неверный код доступа к видео")
            }
        }
        // The mode goes out as a single byte, 1 to 4.
        output.write(activeProfileMode)
        output.flush()

        val input = BufferedInputStream(client.getInputStream(), 16 * 1024)
        val headerBytes = ByteArray(VIDEO_HELLO_SIZE).also { input.readFully(it) }
        val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
        if (header.get() != 'T'.code.toByte() || header.get() != 'B'.code.toByte() ||
            header.get() != 'V'.code.toByte() || header.get() != '1'.code.toByte()
        ) error("неверный видеопротокол")

        // Kotlin evaluates these arguments in the order written, which is the wire order, so
        // reordering them changes the parse.
        var info = VideoStreamInfo(
            width = header.int,
            height = header.int,
            fps = header.int,
            bitrate = header.int
        )
        val protocolVersion = header.int
        val bytesPerPixel = header.int
        val sourceRefreshRate = header.int
        info = info.copy(sourceRefreshRate = sourceRefreshRate)
        // error throws IllegalStateException, which reconnectLoop reports as a status and then
        // retries.
        if (protocolVersion != 1 || bytesPerPixel != 16 ||
            info.width !in 320..3840 || info.height !in 240..2160 || info.fps !in 1..120
        ) error("неподдерживаемые параметры видео")
        onInfo(info)
        // Per-connection state is reset so the previous stream's timestamps cannot cause drops in
        // this one.
        latestReceivedTimestampUs = Long.MIN_VALUE
        transportBacklogUs = 0L
        receivedAtNs.clear()

        val frameDurationUs = videoFrameDurationUs(info.fps)
        // A new clock per connection restarts the arrival baseline and its warm-up.
        val arrivalClock = VideoArrivalClock()
        // The first frame is read before the decoder exists because its SPS and PPS configure the
        // decoder.
        val firstFrame = readFrame(input).also { recordReceived(it, arrivalClock, frameDurationUs) }
        if (!firstFrame.keyFrame) error("поток начался не с ключевого кадра")

        // Filled by onInputBufferAvailable on the codec thread and drained by submit on the feeder
        // thread.
        val inputBuffers = LinkedBlockingQueue<Int>()
        val thread = HandlerThread("TouchBridge H264 Decoder").also { it.start() }
        // Stored before the decoder is built, so releaseCodec quits the thread even if
        // createDecoder throws.
        codecThread = thread
        val decoder = try {
            createDecoder(info, firstFrame.data, inputBuffers, thread)
        } catch (error: Throwable) {
            // Only a failure above 60 FPS becomes VideoModeUnsupportedException and triggers the
            // fallback; at 60 FPS or below, the original error propagates.
            if (info.fps > 60) {
                throw VideoModeUnsupportedException(
                    "декодер не поддерживает ${info.height}p120",
                    error
                )
            }
            throw error
        }
        codec = decoder
        val queue = ArrayBlockingQueue<EncodedFrame>(VIDEO_DECODE_QUEUE_CAPACITY)
        val feederError = AtomicReference<Throwable?>(null)
        // The 250 ms poll lets the feeder notice running or an interrupt. On failure it keeps the
        // first error and closes the socket, so the receiver's read fails and the next loop check
        // rethrows that error.
        val feeder = Thread({
            try {
                while (running && !Thread.currentThread().isInterrupted) {
                    val frame = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                    submit(decoder, inputBuffers, frame)
                }
            } catch (error: Throwable) {
                feederError.compareAndSet(null, error)
                try {
                    client.close()
                } catch (_: Exception) {
                }
            }
        }, "TouchBridge Video Feeder").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY + 1
            start()
        }

        try {
            // The queue is still empty here, so this offer normally succeeds.
            if (!queue.offer(firstFrame)) throw IOException("очередь декодера недоступна")
            val refreshLabel = if (info.sourceRefreshRate > 0) {
                " · источник ${info.sourceRefreshRate} Гц"
            } else {
                ""
            }
            onStatus("видео: ${info.width}×${info.height} ${info.fps} FPS$refreshLabel · запуск")
            while (running) {
                feederError.get()?.let { error -> throw IOException("декодер остановлен", error) }
                val frame = readFrame(input).also { recordReceived(it, arrivalClock, frameDurationUs) }
                // A full queue ends the connection instead of blocking the socket reader.
                if (!queue.offer(frame)) {
                    // At 60 FPS, this is 16666 × 4 / 1000 = 66 ms.
                    val maxLagMs = frameDurationUs * VIDEO_DECODE_QUEUE_CAPACITY / 1_000L
                    if (info.fps > 60) {
                        throw VideoDecoderBehindException("декодер отстал больше чем на $maxLagMs мс")
                    }
                    throw IOException("декодер отстал больше чем на $maxLagMs мс")
                }
            }
        } finally {
            // The feeder gets up to 300 ms to stop. A pending interrupt is restored, so the retry
            // sleep in reconnectLoop throws and the loop ends.
            feeder.interrupt()
            try {
                feeder.join(300)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun createDecoder(
        info: VideoStreamInfo,
        firstAccessUnit: ByteArray,
        inputBuffers: BlockingQueue<Int>,
        callbackThread: HandlerThread
    ): MediaCodec {
        val frameDurationUs = videoFrameDurationUs(info.fps)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            info.width,
            info.height
        ).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, info.fps)
            // Lets the decoder size its input buffers for the largest frame readFrame accepts.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, VIDEO_MAX_FRAME_SIZE)
            // A value of 0 asks MediaCodec for real-time priority.
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            // Operating rate is twice the stream rate; 120 FPS asks for 240.
            setFloat(MediaFormat.KEY_OPERATING_RATE, info.fps * 2f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            // SPS (NAL type 7) and PPS (NAL type 8) from the first key frame.
            extractCsd(firstAccessUnit, 7)?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
            // extractCsd keeps the start code in place, and a missing NAL type simply leaves that
            // key unset.
            extractCsd(firstAccessUnit, 8)?.let { setByteBuffer("csd-1", ByteBuffer.wrap(it)) }
        }

        val preferredName = preferredAvcDecoderName(info)
        // With no preferred name, the platform's default AVC decoder is used.
        val decoder = preferredName?.let { MediaCodec.createByCodecName(it) }
            ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val handler = Handler(callbackThread.looper)
        // Interval counters captured by the listener and callback; both run on the same handler
        // thread, so no locking is needed.
        var intervalFrames = 0
        var intervalDropped = 0
        var intervalStartNs = System.nanoTime()
        var displayLatencyTotalNs = 0L
        var displayLatencySamples = 0
        var firstRenderedNs = 0L
        var lastRenderedNs = 0L
        var lowFpsIntervals = 0

        decoder.setOnFrameRenderedListener({ _, presentationTimeUs, renderedNs ->
            val nowNs = System.nanoTime()
            // Display latency is render time minus socket arrival time, both taken from
            // System.nanoTime, so the two can be subtracted.
            receivedAtNs.remove(presentationTimeUs)?.let { arrivedNs ->
                displayLatencyTotalNs += (renderedNs - arrivedNs).coerceAtLeast(0L)
                displayLatencySamples++
            }
            if (firstRenderedNs == 0L) firstRenderedNs = renderedNs
            lastRenderedNs = renderedNs
            intervalFrames++
            if (nowNs - intervalStartNs >= 1_000_000_000L) {
                // Runs at most once per wall-clock second and summarizes the frames rendered since
                // the previous summary.
                val visualSpanNs = lastRenderedNs - firstRenderedNs
                // For example, 61 frames spread across 1000000000 ns give 60 × 1e9 / 1e9 = 60 FPS.
                val visualFps = if (intervalFrames > 1 && visualSpanNs > 0) {
                    ((intervalFrames - 1) * 1_000_000_000.0 / visualSpanNs).roundToInt()
                } else {
                    0
                }
                // How far the rendered frame trails the newest received one, in milliseconds.
                val queueMs = ((latestReceivedTimestampUs - presentationTimeUs)
                    .coerceAtLeast(0L) / 1_000L).toInt()
                val displayLatencyMs = if (displayLatencySamples == 0) {
                    0
                } else {
                    (displayLatencyTotalNs / displayLatencySamples / 1_000_000L).toInt()
                }
                val networkQueueMs = transportBacklogUs / 1_000L
                onStatus(
                    "видео: $visualFps FPS · очередь ${queueMs} мс · " +
                        "сеть ${networkQueueMs} мс · экран ${displayLatencyMs} мс · −$intervalDropped"
                )
                if (info.fps > 60) {
                    // Only 1 to 89 FPS counts as slow; 90 or more, or 0, resets the run.
                    lowFpsIntervals = if (visualFps in 1..89) lowFpsIntervals + 1 else 0
                    if (lowFpsIntervals >= 3) {
                        // Closing the socket fails the receiver's read, and reconnectLoop then
                        // sees the flag and switches to 60 FPS.
                        fallbackTo60Requested = true
                        onStatus("видео: 120 FPS не удерживаются → переключаю на 60 FPS")
                        try {
                            socket?.close()
                        } catch (_: Exception) {
                        }
                    }
                }
                intervalFrames = 0
                intervalDropped = 0
                displayLatencyTotalNs = 0L
                displayLatencySamples = 0
                firstRenderedNs = 0L
                lastRenderedNs = 0L
                intervalStartNs = nowNs
            }
        }, handler)

        decoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                // After stop, indices are no longer offered, so submit cannot fill buffers from a
                // codec that is shutting down.
                if (running) inputBuffers.offer(index)
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                index: Int,
                bufferInfo: MediaCodec.BufferInfo
            ) {
                // Outputs with size 0 are never rendered; the rest are dropped when the decode or
                // transport backlog is over its limit.
                val render = bufferInfo.size > 0 && shouldRenderVideoFrame(
                    latestReceivedTimestampUs = latestReceivedTimestampUs,
                    frameTimestampUs = bufferInfo.presentationTimeUs,
                    frameDurationUs = frameDurationUs,
                    transportBacklogUs = transportBacklogUs
                )
                if (!render) {
                    // Removing the arrival entry keeps dropped frames out of the latency average
                    // and the map.
                    receivedAtNs.remove(bufferInfo.presentationTimeUs)
                    intervalDropped++
                }
                try {
                    // Failures are ignored, because the codec may be stopping on another thread.
                    codec.releaseOutputBuffer(index, render)
                } catch (_: Exception) {
                }
            }

            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                onStatus("видео: ошибка декодера ${error.diagnosticInfo}")
                try {
                    // Closing the socket ends the connection, so reconnectLoop builds a new
                    // decoder.
                    socket?.close()
                } catch (_: Exception) {
                }
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) = Unit
        }, handler)

        return try {
            decoder.configure(format, surface, null, 0)
            decoder.start()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // runCatching leaves the decoder running even if the parameter is refused.
                runCatching {
                    decoder.setParameters(Bundle().apply {
                        putInt(MediaFormat.KEY_LOW_LATENCY, 1)
                    })
                }
            }
            decoder
        } catch (error: Throwable) {
            // On a failed setup the codec is stopped and released here, because releaseCodec never
            // saw it.
            try { decoder.stop() } catch (_: Exception) {}
            try { decoder.release() } catch (_: Exception) {}
            throw error
        }
    }

    private fun submit(
        decoder: MediaCodec,
        inputBuffers: BlockingQueue<Int>,
        frame: EncodedFrame
    ) {
        // Waits for a free input buffer, rechecking running every 250 ms; if running clears, the
        // frame is dropped without being queued.
        while (running) {
            val index = inputBuffers.poll(250, TimeUnit.MILLISECONDS) ?: continue
            val buffer = decoder.getInputBuffer(index)
                ?: error("декодер не дал входной буфер")
            if (frame.data.size > buffer.capacity()) {
                error("кадр ${frame.data.size} больше буфера ${buffer.capacity()}")
            }
            // clear resets position and limit so the frame starts at offset 0.
            buffer.clear()
            buffer.put(frame.data)
            // Flags stay 0 even for key frames; the decoder takes SPS and PPS from the format and
            // the data.
            decoder.queueInputBuffer(
                index,
                0,
                frame.data.size,
                frame.timestampUs,
                0
            )
            return
        }
    }

    private fun recordReceived(
        frame: EncodedFrame,
        arrivalClock: VideoArrivalClock,
        frameDurationUs: Long
    ) {
        // Runs on the receiver thread; the decoder callbacks read these values.
        latestReceivedTimestampUs = frame.timestampUs
        transportBacklogUs = arrivalClock.observe(frame.timestampUs, frame.receivedAtNs)
        receivedAtNs[frame.timestampUs] = frame.receivedAtNs
        // Pruning runs only once over 180 entries; a frame at 10000000 µs removes entries older
        // than 8000000 µs.
        if (receivedAtNs.size > 180) {
            val oldestAllowedUs = frame.timestampUs - 2_000_000L
            receivedAtNs.keys.removeIf { it < oldestAllowedUs }
        }
    }

    private fun readFrame(input: BufferedInputStream): EncodedFrame {
        val headerBytes = ByteArray(VIDEO_FRAME_HEADER_SIZE).also { input.readFully(it) }
        val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
        val size = header.int
        val flags = header.int
        val timestampUs = header.long
        // Sizes of 0, negative or above 4 MiB end the connection before any buffer is allocated.
        if (size !in 1..VIDEO_MAX_FRAME_SIZE) error("неверный размер кадра $size")
        val buffer = ByteArray(size)
        input.readFully(buffer)
        // Only bit 0 of flags is used; it marks a key frame.
        return EncodedFrame(buffer, timestampUs, flags and VIDEO_FLAG_KEY_FRAME != 0)
    }

    private fun InputStream.readFully(target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            // read may return fewer bytes than asked, so this loops until the target is full.
            val read = read(target, offset, target.size - offset)
            if (read < 0) throw EOFException("видеопоток закрыт")
            offset += read
        }
    }

    /**
     * Synchronized because stop on the caller's thread and the worker's finally block can both
     * call it.
     */
    @Synchronized
    private fun releaseCodec() {
        codec?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
        codec = null
        codecThread?.quitSafely()
        codecThread = null
        receivedAtNs.clear()
    }

    /**
     * Walks the NAL units in order and returns the first one of the wanted type, with its start
     * code, up to the next start code. For 00 00 00 01 67, the header byte 0x67 & 0x1f gives type
     * 7.
     */
    private fun extractCsd(accessUnit: ByteArray, wantedType: Int): ByteArray? {
        var nal = findStartCode(accessUnit, 0) ?: return null
        while (true) {
            val next = findStartCode(accessUnit, nal.second)
            val end = next?.first ?: accessUnit.size
            // nal.second < end skips an empty NAL, where one start code follows another directly.
            if (nal.second < end && accessUnit[nal.second].toInt() and 0x1f == wantedType) {
                return accessUnit.copyOfRange(nal.first, end)
            }
            nal = next ?: return null
        }
    }

    private fun preferredAvcDecoderName(info: VideoStreamInfo): String? {
        // Returns null before API 30, since the isAlias, isHardwareAccelerated and low-latency
        // checks need newer APIs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .asSequence()
                .filter { codec ->
                    !codec.isEncoder &&
                        !codec.isAlias &&
                        codec.isHardwareAccelerated &&
                        codec.supportedTypes.any { type ->
                            type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                        }
                }
                .map { codec ->
                    val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    val lowLatency = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                    val exactRate = capabilities.videoCapabilities?.areSizeAndRateSupported(
                        info.width,
                        info.height,
                        info.fps.toDouble()
                    ) == true
                    // Decoders that support this exact size and rate come first, then low-latency
                    // ones; the sort is stable, so ties keep MediaCodecList order. Any exception
                    // yields null.
                    Triple(codec.name, exactRate, lowLatency)
                }
                .sortedWith(
                    compareByDescending<Triple<String, Boolean, Boolean>> { it.second }
                        .thenByDescending { it.third }
                )
                .firstOrNull()
                ?.first
        }.getOrNull()
    }

    // Returns the start-code offset and the offset of the NAL header after it.
    private fun findStartCode(data: ByteArray, from: Int): Pair<Int, Int>? {
        // At least one byte must follow a 3-byte code, so a start code at the very end of data is
        // not found.
        var index = from.coerceAtLeast(0)
        while (index + 3 < data.size) {
            if (data[index] == 0.toByte() && data[index + 1] == 0.toByte()) {
                if (data[index + 2] == 1.toByte()) return index to index + 3
                if (index + 4 < data.size && data[index + 2] == 0.toByte() &&
                    data[index + 3] == 1.toByte()
                ) return index to index + 4
            }
            index++
        }
        return null
    }

    /**
     * Known network errors get short Russian texts; other messages are cut to 80 characters,
     * falling back to the class name.
     */
    private fun shortError(error: Exception): String = when (error) {
        is ConnectException -> "сервер видео не отвечает"
        is SocketTimeoutException -> "нет новых кадров"
        is EOFException -> "поток закрыт"
        else -> error.message?.take(80) ?: error.javaClass.simpleName
    }

}
