// Stand-in for Huawei's IAP SDK (com.huawei.hms:iap, not served by the registries here). It has
// no store behind it and answers unpaid: nothing is owned, no product is configured, a purchase
// intent comes without a payment window, and a purchase result is 60000 (cancelled).
package com.huawei.hms.iap

import android.app.Activity
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Status

object Iap {
    /**
     * The activity goes unused here, while Huawei's client is bound to it.
     */
    fun getIapClient(activity: Activity): IapClient = IapClient()
}

class IapApiException(val statusCode: Int) : Exception("IAP error $statusCode")

class IapClient internal constructor() {
    object PriceType {
        const val IN_APP_CONSUMABLE = 0
        const val IN_APP_NONCONSUMABLE = 1
        const val IN_APP_SUBSCRIPTION = 2
    }

    /**
     * The environment is always ready here, while Huawei's check fails with an IapApiException
     * when, for one, no HUAWEI ID is signed in.
     */
    fun isEnvReady(): Task<IsEnvReadyResult> = Task.succeeded(IsEnvReadyResult(0))

    fun obtainProductInfo(request: ProductInfoReq): Task<ProductInfoResult> =
        Task.succeeded(ProductInfoResult(emptyList()))

    fun obtainOwnedPurchases(request: OwnedPurchasesReq): Task<OwnedPurchasesResult> =
        Task.succeeded(OwnedPurchasesResult(emptyList(), emptyList()))

    fun createPurchaseIntent(request: PurchaseIntentReq): Task<PurchaseIntentResult> =
        Task.succeeded(PurchaseIntentResult(Status(0)))

    fun parsePurchaseResultInfoFromIntent(data: Intent): PurchaseResultInfo =
        PurchaseResultInfo(CANCELLED, null, null, "")

    private companion object {
        const val CANCELLED = 60000
    }
}
