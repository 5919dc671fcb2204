/*
 * Carries one encoded frame. receivedAtNs defaults to System.nanoTime() at construction.
 */
package com.valnotix.touchbridge

internal data class EncodedFrame(
  val data: ByteArray,
  val timestampUs: Long,
  val keyFrame: Boolean,
  val receivedAtNs: Long = System.nanoTime(),
)
