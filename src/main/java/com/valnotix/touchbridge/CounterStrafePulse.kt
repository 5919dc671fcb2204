/*
 * Presses the movement direction opposite to a just-released one for a short pulse, using the
 * injected schedule and mask-change callbacks. start cancels any earlier pulse, then schedules two
 * steps: after delayNs it sets the opposite mask, and after durationNs it clears it. Every cancel
 * bumps a generation counter, so callbacks from a superseded pulse do nothing. setMask reports
 * only real changes.
 */
package com.valnotix.touchbridge

internal class CounterStrafePulse(
  private val schedule: (Long, () -> Unit) -> PendingInputTask,
  private val onMaskChanged: (previousMask: Int, nextMask: Int) -> Unit,
) {
  private var generation = 0
  private var mask = 0
  private var pendingTask: PendingInputTask? = null

  fun start(
    releasedMovement: Int,
    runningDurationMs: Long,
    delayNs: Long = ControlGestures.randomCounterStrafeDelayNs(),
    durationNs: Long = ControlGestures.randomCounterStrafeDurationNs(),
  ) {
    cancel()
    // Short presses and releases that include LSHIFT get no pulse, and the cancel above has
    // already cleared any mask.
    if (runningDurationMs <= ControlGestures.COUNTER_STRAFE_SHORT_PRESS_MAX_MS ||
      releasedMovement and Action.LSHIFT.mask != 0
    ) {
      return
    }

    val targetMask = ControlGestures.oppositeMovementMask(releasedMovement)
    if (targetMask == 0) return

    val startGeneration = generation
    pendingTask =
      schedule(delayNs) {
        if (generation != startGeneration) return@schedule
        pendingTask = null
        setMask(targetMask)
        // onMaskChanged may re-enter and bump generation, and then no release task is scheduled.
        if (generation != startGeneration) return@schedule
        pendingTask = schedule(durationNs) {
          if (generation == startGeneration) {
            pendingTask = null
            setMask(0)
          }
        }
      }
  }

  fun cancel() {
    generation++
    pendingTask?.cancel()
    pendingTask = null
    setMask(0)
  }

  private fun setMask(next: Int) {
    if (mask == next) return
    val previous = mask
    mask = next
    onMaskChanged(previous, next)
  }
}
