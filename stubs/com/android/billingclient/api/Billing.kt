// Stand-in for Google Play Billing 3.x, a billing service that is not rebuilt here. The
// connection comes up, and no purchase is ever made through it: this user has paid for nothing.
// Only the members the app calls.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        fun enablePendingPurchases() = this

        /**
         * The listener is dropped, so onPurchasesUpdated never fires, unlike Play Billing, which
         * reports purchase updates to it.
         */
        fun setListener(listener: PurchasesUpdatedListener) = this

        fun build() = BillingClient()
    }

    /**
     * Answers on the main thread, as Play Billing does.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        Handler(Looper.getMainLooper()).post {
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class Purchase(
    val orderId: String,
    val purchaseToken: String,
    val sku: String,
    val purchaseTime: Long,
    val signature: String
) {
    val originalJson: String
        get() = "{\"orderId\":\"$orderId\",\"productId\":\"$sku\",\"purchaseTime\":$purchaseTime," +
            "\"purchaseToken\":\"$purchaseToken\"}"

    override fun toString() = "Purchase. Json: $originalJson"
}
