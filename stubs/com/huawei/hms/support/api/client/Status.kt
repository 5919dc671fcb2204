// Stand-in for Huawei's Status (HMS SDK, not served by the registries here): the result of a
// call, with an optional window (an IntentSender) to resolve it.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.IntentSender

class Status(val statusCode: Int, private val resolution: IntentSender? = null) {
    fun hasResolution(): Boolean = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        val sender = resolution ?: throw IntentSender.SendIntentException("no resolution")
        activity.startIntentSenderForResult(sender, requestCode, null, 0, 0, 0)
    }
}
