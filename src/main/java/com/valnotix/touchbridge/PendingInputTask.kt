package com.valnotix.touchbridge

interface PendingInputTask {
    fun cancel()
}
