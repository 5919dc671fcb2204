package com.valnotix.touchbridge

import java.io.IOException

interface Transport {
    @Throws(IOException::class)
    fun connect()

    /**
     * Sends only the first len bytes of buf; failures throw.
     */
    @Throws(IOException::class)
    fun send(buf: ByteArray, len: Int)

    /** Reads into buf and returns the byte count, or -1 on failure. */
    fun receive(buf: ByteArray): Int
    fun close()
}
