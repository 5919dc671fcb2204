/*
 * Connects a Flutter method channel to Huawei In-App Purchases for the single non-consumable
 * product touchbridge_pro. The "load" call runs a chain of asynchronous client calls (environment
 * check, product info, owned purchases) that ends in one success or error on the channel result.
 * The "purchase" call opens the store's payment UI and parks its result in pendingPurchase. The
 * host activity must forward activity results to onActivityResult, which completes that parked
 * result. Purchase data counts only when its JSON productId matches and its RSA signature
 * verifies.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Base64

import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.json.JSONObject

class HuaweiIapBridge(
    private val activity: Activity
) {
    companion object {
        const val CHANNEL = "touchbridge/huawei_iap"
        /**
         * Used both to launch the payment UI and to recognise its result in onActivityResult.
         */
        const val REQUEST_PURCHASE = 4301
        private const val PRODUCT_ID = "touchbridge_pro"
        /**
         * Compared with the purchase JSON's purchaseState; a missing or unreadable state parses as
         * -1, so it never matches.
         */
        private const val PURCHASED_STATE = 0
    }

    private val client = Iap.getIapClient(activity)
    /**
     * Holds the result of the one purchase whose payment UI is open. It is set just before launch
     * and cleared on completion or launch failure; while it is non-null, purchase answers
     * PURCHASE_BUSY.
     */
    private var pendingPurchase: MethodChannel.Result? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "load" -> load(result)
            "purchase" -> purchase(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns false only for foreign request codes; the purchase code is reported as handled even
     * when nothing is pending. The parked result is cleared before replying, so a new purchase may
     * start at once.
     */
    fun onActivityResult(requestCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_PURCHASE) return false
        val result = pendingPurchase ?: return true
        pendingPurchase = null
        // A missing result intent is reported as a cancellation.
        if (data == null) {
            result.error("PURCHASE_CANCELLED", "Покупка отменена", null)
            return true
        }
        // Exceptions thrown while parsing the intent are reported through sendError.
        runCatching { client.parsePurchaseResultInfoFromIntent(data) }
            .onSuccess { purchaseResult ->
                when (purchaseResult.returnCode) {
                    // The product check runs before the signature check. A missing payload becomes
                    // an empty string, which fails JSON parsing, so parseProductId gives null and
                    // the reply is WRONG_PRODUCT.
                    0 -> {
                        val data = purchaseResult.inAppPurchaseData ?: ""
                        val signature = purchaseResult.inAppDataSignature ?: ""
                        val productId = parseProductId(data)
                        if (productId != PRODUCT_ID) {
                            result.error("WRONG_PRODUCT", "Магазин вернул другой товар", null)
                        } else if (!verifyPurchase(data, signature)) {
                            result.error("INVALID_SIGNATURE", "Не удалось проверить подпись покупки", null)
                        } else {
                            result.success(
                                mapOf(
                                    "productId" to productId,
                                    "purchaseData" to data,
                                    "signature" to signature
                                )
                            )
                        }
                    }
                    // 60000 gets the same PURCHASE_CANCELLED code as a missing intent. Other codes
                    // become IAP_<code>, for example IAP_60051, with the store's errMsg when it is
                    // non-blank and messageForCode text otherwise.
                    60000 ->
                        result.error("PURCHASE_CANCELLED", "Покупка отменена", null)
                    else ->
                        result.error(
                            "IAP_${purchaseResult.returnCode}",
                            purchaseResult.errMsg?.takeIf { it.isNotBlank() } ?: messageForCode(purchaseResult.returnCode),
                            null
                        )
                }
            }
            .onFailure { sendError(result, it) }
        return true
    }

    /**
     * The key check runs before any store call, and store calls start only after isEnvReady
     * succeeds.
     */
    private fun load(result: MethodChannel.Result) {
        if (!hasPublicKey()) {
            result.error(
                "MISSING_IAP_KEY",
                "Платёжный ключ Huawei IAP ещё не настроен разработчиком",
                null
            )
            return
        }
        client.isEnvReady()
            .addOnSuccessListener { loadProductAndOwnership(result) }
            .addOnFailureListener { sendError(result, it) }
    }

    /**
     * Only the entry whose productId matches supplies the price. If the store does not list the
     * product, ownership is still loaded with productConfigured false and a null price.
     */
    private fun loadProductAndOwnership(result: MethodChannel.Result) {
        val productRequest = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
            productIds = listOf(PRODUCT_ID)
        }
        client.obtainProductInfo(productRequest)
            .addOnSuccessListener { response ->
                val info = response.productInfoList?.firstOrNull { it.productId == PRODUCT_ID }
                loadOwnership(result, info?.price, info != null)
            }
            .addOnFailureListener { sendError(result, it) }
    }

    /**
     * The purchase data and signature lists are parallel and paired by index; a missing signature
     * counts as empty and fails verification. The first index passing the product, state and
     * signature checks wins. Example: for [other product, valid touchbridge_pro] validIndex is 1,
     * and purchases[1] and signatures[1] are returned. A null price is sent as an empty
     * priceLabel.
     */
    private fun loadOwnership(
        result: MethodChannel.Result,
        price: String?,
        productConfigured: Boolean
    ) {
        val ownedRequest = OwnedPurchasesReq().apply {
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
        }
        client.obtainOwnedPurchases(ownedRequest)
            .addOnSuccessListener { ownedResult ->
                val purchases = ownedResult.inAppPurchaseDataList ?: emptyList()
                val signatures = ownedResult.inAppSignature ?: emptyList()
                val validIndex = purchases.indices.firstOrNull { index ->
                    val data = purchases[index]
                    val signature = signatures.getOrNull(index).orEmpty()
                    parseProductId(data) == PRODUCT_ID &&
                        parsePurchaseState(data) == PURCHASED_STATE &&
                        verifyPurchase(data, signature)
                }
                result.success(
                    mapOf(
                        "ownsProduct" to (validIndex != null),
                        "productConfigured" to productConfigured,
                        "priceLabel" to (price ?: ""),
                        "purchaseData" to validIndex?.let { purchases[it] },
                        "signature" to validIndex?.let { signatures.getOrNull(it) }
                    )
                )
            }
            .addOnFailureListener { sendError(result, it) }
    }

    private fun purchase(result: MethodChannel.Result) {
        // The busy check comes before the key check, so a second call during an open payment UI
        // always gets PURCHASE_BUSY.
        if (pendingPurchase != null) {
            result.error("PURCHASE_BUSY", "Окно оплаты уже открыто", null)
            return
        }
        if (!hasPublicKey()) {
            result.error(
                "MISSING_IAP_KEY",
                "Платёжный ключ Huawei IAP ещё не настроен разработчиком",
                null
            )
            return
        }
        val request = PurchaseIntentReq().apply {
            productId = PRODUCT_ID
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
            developerPayload = "touchbridge-pro-v1"
        }
        client.createPurchaseIntent(request)
            .addOnSuccessListener { response ->
                val status = response.status
                // Without a resolution there is no payment UI to launch, so the call fails and
                // pendingPurchase stays unset.
                if (!status.hasResolution()) {
                    result.error("NO_PAYMENT_UI", "Huawei не вернул окно оплаты", null)
                    return@addOnSuccessListener
                }
                try {
                    // The result is parked before launching so the activity result can find it. It
                    // is released again if the launch throws.
                    pendingPurchase = result
                    status.startResolutionForResult(activity, REQUEST_PURCHASE)
                } catch (e: IntentSender.SendIntentException) {
                    pendingPurchase = null
                    sendError(result, e)
                }
            }
            .addOnFailureListener { sendError(result, it) }
    }

    // The IAP public key is left empty, so loading and purchasing report MISSING_IAP_KEY.
    private fun hasPublicKey(): Boolean = "".isNotBlank()

    /**
     * Strips PEM armour and all whitespace from the key text, decodes it as an X.509 RSA public
     * key, and checks a Base64 SHA256withRSA signature over the UTF-8 payload. Blank input returns
     * false, and any exception during decoding or verification also returns false.
     */
    private fun verifyPurchase(data: String, signatureValue: String): Boolean {
        if (data.isBlank() || signatureValue.isBlank()) return false
        return runCatching {
            val keyText = ""
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s"), "")
            val keySpec = X509EncodedKeySpec(Base64.decode(keyText, Base64.DEFAULT))
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(data.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(signatureValue, Base64.DEFAULT))
            }
        }.getOrDefault(false)
    }

    /**
     * Returns null for non-JSON input and for an absent or blank productId.
     */
    private fun parseProductId(data: String): String? =
        runCatching { JSONObject(data).optString("productId").ifBlank { null } }.getOrNull()

    private fun parsePurchaseState(data: String): Int =
        runCatching { JSONObject(data).optInt("purchaseState", -1) }.getOrDefault(-1)

    /**
     * An IapApiException gives IAP_<statusCode> and messageForCode text, which always yields a
     * string, so the exception message is not used. Any other throwable gives IAP_ERROR with its
     * non-blank message or a fixed connection-failure text.
     */
    private fun sendError(result: MethodChannel.Result, error: Throwable) {
        val apiCode = (error as? IapApiException)?.statusCode
        result.error(
            apiCode?.let { "IAP_$it" } ?: "IAP_ERROR",
            apiCode?.let(::messageForCode)
                ?: error.message?.takeIf { it.isNotBlank() }
                ?: "Не удалось связаться с Huawei AppGallery",
            null
        )
    }

    /**
     * Maps known store status codes to user-facing text; unknown codes get a generic message that
     * includes the code.
     */
    private fun messageForCode(code: Int): String = when (code) {
        60000 -> "Покупка отменена"
        60050 -> "Войди в HUAWEI ID и попробуй снова"
        60051 -> "Товар уже куплен. Нажми «Восстановить покупку»"
        60003 -> "Товар touchbridge_pro ещё не настроен в AppGallery Connect"
        60054 ->
            "Покупки недоступны для региона этого HUAWEI ID"
        60002 -> "Покупки ещё не активированы разработчиком в AppGallery Connect"
        60055 ->
            "Платёжное соглашение Huawei ещё не принято разработчиком"
        60005 -> "Нет связи с Huawei AppGallery. Проверь интернет и попробуй снова"
        else -> "Ошибка Huawei IAP ($code)"
    }
}
