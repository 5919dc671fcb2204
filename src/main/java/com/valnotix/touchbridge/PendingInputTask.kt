/*
 * A lambda-convertible handle whose only operation is cancel.
 */
package com.valnotix.touchbridge

fun interface PendingInputTask {
    fun cancel()
}
