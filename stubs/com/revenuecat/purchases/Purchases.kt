// Stand-in for RevenueCat's Purchases SDK, a billing service that is not rebuilt here. The store
// answers unpaid: it offers no products and knows no entitlement, a purchase ends in an error and a
// restore finds nothing. Only a test's own call sets products or makes a user paid. Answers come on
// the main thread, as the SDK's do. Only the members the app calls.
package com.revenuecat.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import java.util.Date
import java.util.UUID

class Purchases private constructor() {
    /** The store's products. */
    var offerings = Offerings(emptyMap())

    /** What the store knows of this user. */
    var purchaserInfo = PurchaserInfo(EntitlementInfos(emptyMap()))

    /** What a purchase grants; while it is null the store refuses every purchase. */
    var purchaseGrants: PurchaserInfo? = null

    companion object {
        @JvmStatic
        val sharedInstance = Purchases()
    }
}

class PurchasesError(val message: String)

class Package(val product: SkuDetails)

class Offering(val availablePackages: List<Package>)

class Offerings(private val all: Map<String, Offering>) {
    operator fun get(identifier: String) = all[identifier]
}

class EntitlementInfo(val isActive: Boolean, val willRenew: Boolean, val billingIssueDetectedAt: Date?)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String) = all[identifier]
}

class PurchaserInfo(val entitlements: EntitlementInfos)

private fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    onMainThread { onSuccess(offerings) }
}

fun Purchases.getPurchaserInfoWith(onError: (PurchasesError) -> Unit, onSuccess: (PurchaserInfo) -> Unit) {
    onMainThread { onSuccess(purchaserInfo) }
}

/**
 * Returns the stored info as it is, unlike the SDK, whose restore first syncs the device's Play
 * purchases.
 */
fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (PurchaserInfo) -> Unit) {
    onMainThread { onSuccess(purchaserInfo) }
}

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Purchase, PurchaserInfo) -> Unit
) {
    onMainThread {
        val granted = purchaseGrants
        if (granted == null) {
            onError(PurchasesError("The store is not available: no purchase was made."), false)
        } else {
            purchaserInfo = granted
            val purchase = Purchase(
                "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), packageToPurchase.product.sku,
                System.currentTimeMillis(), ""
            )
            onSuccess(purchase, granted)
        }
    }
}
