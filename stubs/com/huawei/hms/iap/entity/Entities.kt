// Stand-ins for the request and result types of Huawei's IAP SDK (not served by the registries
// here), with only the fields that the app reads or sets.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

class ProductInfoReq {
    var priceType: Int = 0
    var productIds: List<String> = emptyList()
}

class OwnedPurchasesReq {
    var priceType: Int = 0
}

class PurchaseIntentReq {
    var productId: String? = null
    var priceType: Int = 0
    var developerPayload: String? = null
}

class IsEnvReadyResult(val returnCode: Int)

class ProductInfo(val productId: String, val price: String)

class ProductInfoResult(val productInfoList: List<ProductInfo>?)

class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>?, val inAppSignature: List<String>?)

class PurchaseIntentResult(val status: Status)

class PurchaseResultInfo(
    val returnCode: Int,
    val inAppPurchaseData: String?,
    val inAppDataSignature: String?,
    val errMsg: String?,
)
