/*
 * Delays input tasks on one daemon scheduler thread, then hands each due task to the caller's
 * dispatch function to run. The returned handle sets a cancel flag and cancels the future. The
 * flag is checked before dispatch and again inside the dispatched block, so a late cancel still
 * stops the task.
 */
package com.valnotix.touchbridge

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object InputTimer {
    /**
     * removeOnCancelPolicy drops cancelled tasks from the queue immediately.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { task ->
        Thread(task, "TouchBridge-input-timer").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    fun schedule(
        delayNs: Long,
        dispatch: ((() -> Unit) -> Unit),
        task: () -> Unit
    ): PendingInputTask {
        val cancelled = AtomicBoolean(false)
        val future = worker.schedule(
            {
                if (!cancelled.get()) {
                    dispatch {
                        if (!cancelled.get()) task()
                    }
                }
            },
            delayNs,
            TimeUnit.NANOSECONDS
        )
        return PendingInputTask {
            cancelled.set(true)
            future.cancel(false)
        }
    }
}
