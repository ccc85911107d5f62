/*
 * Subscription screen that sells week, month and year packages from the "premium" RevenueCat
 * offering. onCreate calls show(), requests offerings and wires the restore, Play subscriptions,
 * back and close buttons; only once offerings arrive are the three package fields filled, the
 * price labels set, the purchase taps wired and hide() called. A purchase that leaves the
 * "premium" entitlement active is logged to Firebase Analytics and AppMetrica, a shared preference
 * flag is cleared and the screen finishes. The package fields are written only by the offerings
 * callback and read by the label, click and logging code.
 */
package box.vpn.proxy.master.free.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.hide
import box.vpn.proxy.master.free.util.show
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica

import java.math.BigDecimal
import java.util.Currency

import me.grantland.widget.AutofitTextView

class ActivitySubscribe : AppCompatActivity() {

    /**
     * Each stays null until offerings arrive, and stays null if the offering has no package with
     * that exact SKU; its labels then keep their layout text and its tap does nothing.
     */
    private var weekProductDetails: Package? = null
    private var monthProductDetails: Package? = null
    private var yearProductDetails: Package? = null
    private lateinit var googleAnal: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        StatusBar.setStatusBarBackground(this)
        googleAnal = FirebaseAnalytics.getInstance(this)
        show()
        // Offerings load asynchronously, so initMainUI runs from the callback rather than here.
        getSku()
        setButtonsClose()
        setupRestoreButton()
    }

    private fun initMainUI() {
        setupClickListenerYear()
        setupClickListenerMonth()
        setupClickListenerTrial()
    }

    private fun setupRestoreButton() {
        // The label shows the loading text while restoring and gets its normal text back in both
        // callbacks; the screen closes only when the restored "premium" entitlement is active,
        // otherwise it stays open with no message.
        findViewById<ImageView>(box.vpn.proxy.R.id.restorePurchases).setOnClickListener {
            findViewById<TextView>(box.vpn.proxy.R.id.restorePurchases_text).text = getString(R.string.loading)
            Purchases.sharedInstance.restorePurchasesWith(onError = { error: PurchasesError ->
                // Error restoring purchases
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                findViewById<TextView>(box.vpn.proxy.R.id.restorePurchases_text).text = getString(R.string.restore_purchases)
            }, onSuccess = { purchaserInfo: PurchaserInfo ->
                findViewById<TextView>(box.vpn.proxy.R.id.restorePurchases_text).text = getString(R.string.restore_purchases)
                purchaserInfo.entitlements["premium"]?.let { entitlementInfo: EntitlementInfo ->
                    if (entitlementInfo.isActive) {
                        finish()
                    }
                }
            })
        }

        findViewById<ImageView>(box.vpn.proxy.R.id.playMarketPurchasesLink).setOnClickListener {
            openPlaystoreAccount()
        }

    }

    private fun openPlaystoreAccount() {
        try {
            // If no app handles this https view intent, the ActivityNotFoundException is caught
            // and a toast is shown instead of crashing.
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
            startActivity(browse)
        } catch (anf: ActivityNotFoundException) {
            Toast.makeText(this, "Cant open the browser", Toast.LENGTH_SHORT).show()
            anf.printStackTrace()
        }
    }

    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String {
        // Integer division keeps whole hundredths and drops the rest, then the point moves two
        // places: 4_999_999 micros becomes 499, then 4.99, giving "4.99 USD".
        val bd = BigDecimal(priceMicros / 10000).movePointLeft(2)
        return ("$bd $priceCurrencyCode")
    }

    private fun setupClickListenerYear() {
        yearProductDetails?.let {
            findViewById<TextView>(box.vpn.proxy.R.id.total_price_year).text = getPriceString(it.product.priceAmountMicros, it.product.priceCurrencyCode)
            // The second label shows the yearly price divided by 50, formatted the same way:
            // 49_990_000 / 50 = 999_800, which becomes 99 and then "0.99".
            findViewById<TextView>(box.vpn.proxy.R.id.premiumOneYearPrice).text =
                getPriceString(it.product.priceAmountMicros / 50, it.product.priceCurrencyCode)
        }
        findViewById<ImageView>(box.vpn.proxy.R.id.iv_premiumOneYear).setOnClickListener {
            yearProductDetails?.let { it1 -> makePurchase(it1) }
        }
    }

    private fun setupClickListenerTrial() {
        weekProductDetails?.let {
            val cost: String = getPriceString(it.product.priceAmountMicros, it.product.priceCurrencyCode)
            // The label reads the "then" text, the weekly price, the "weekly" text and the "if not
            // canceled" text in parentheses.
            findViewById<AutofitTextView>(box.vpn.proxy.R.id.weekly_label_trial).text =  (getString(R.string.then) + " " + cost + " " + getString(
                R.string.weekly
            ) + " ("+getString(R.string.if_not_canceled)+")")
        }
        findViewById<RelativeLayout>(box.vpn.proxy.R.id.one_week_root).setOnClickListener {
            weekProductDetails?.let { it1 -> makePurchase(it1) }
        }
    }

    private fun setupClickListenerMonth() {
        monthProductDetails?.let {
            findViewById<TextView>(box.vpn.proxy.R.id.total_price_months).text = getPriceString(it.product.priceAmountMicros, it.product.priceCurrencyCode)
            // The second label shows the monthly price divided by 4: 9_990_000 / 4 = 2_497_500,
            // which becomes 249 and then "2.49".
            findViewById<TextView>(box.vpn.proxy.R.id.premiumOneMonthsPrice).text =
                getPriceString(it.product.priceAmountMicros / 4, it.product.priceCurrencyCode)
        }
        findViewById<RelativeLayout>(box.vpn.proxy.R.id.one_month_root).setOnClickListener {
            monthProductDetails?.let { it1 -> makePurchase(it1) }
        }
    }

    private fun makePurchase(product: Package) {
        // A cancellation by the user produces no toast, and any other error shows its message. A
        // success whose "premium" entitlement is not active is ignored, so the screen stays open.
        Purchases.sharedInstance.purchasePackageWith(this, product,
            onError = { error, userCancelled ->
                if (!userCancelled) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
            },
            onSuccess = { purchase: Purchase, customerInfo: PurchaserInfo ->
                if (customerInfo.entitlements["premium"]?.isActive == true) {
                    handlePurchase(purchase)
                }
            }
        )
    }

    private fun handlePurchase(purchase: Purchase?) {
        val bundle = Bundle()
        // fb_content carries the whole purchase as its toString text.
        bundle.putString("fb_content", purchase.toString())
        // Matching is by the Play SKU, the same tags used to pick packages; an unknown SKU leaves
        // price, currency and content type empty.
        val contentPrice = when (purchase?.sku) {
            YEAR_TAG -> yearProductDetails?.product
            WEEK_TAG -> weekProductDetails?.product
            MONTH_TAG -> monthProductDetails?.product
            else -> null
        }
        val contentType: String
        var currencyCode = ""
        if (contentPrice != null) {
            contentType = contentPrice.sku
            currencyCode = contentPrice.priceCurrencyCode
        } else {
            contentType = ""
        }

        val purchaseBundle = Bundle()
        purchaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, purchase?.orderId)
        purchaseBundle.putString("purchaseToken", purchase?.purchaseToken)
        purchaseBundle.putString("originalJson", purchase?.originalJson)
        purchaseBundle.putString("sku", purchase?.sku)
        purchaseBundle.putString("CURRENCY", currencyCode)
        purchaseBundle.putString("CONTENT_TYPE", contentType)
        purchaseBundle.putString("purchaseTime", purchase?.purchaseTime.toString())

        // This event carries only the bundle holding fb_content.
        googleAnal.logEvent(BUY_SUBSCRIPTIONS, bundle)
        if(purchase != null) {
            // The revenue amount comes from the matched package's product, and it is 0 micros when
            // no package matched.
            sendAppMetricaPurchaseEvent(purchase, currencyCode, (contentPrice?.priceAmountMicros ?: 0L))
        }
        // The flag is cleared before finish, so it has already changed when the screen closes.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        finish()
    }

    private fun sendAppMetricaPurchaseEvent(
        purchase: Purchase,
        currencyCode: String,
        priceAmountMicros: Long
    ) {
        val receipt = Revenue.Receipt.newBuilder()
            .withData(purchase.originalJson)
            .withSignature(purchase.signature)
            .build()
        val currency = Currency.getInstance(currencyCode) ?: Currency.getInstance("RUB")
        // Revenue is reported in micros with quantity 1, and the receipt built from the purchase's
        // original JSON and signature is attached.
        val revenue = Revenue.newBuilderWithMicros(priceAmountMicros, currency)
            .withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(receipt)
            .withPayload("{\"source\":\"Google Play\"}")
            .build()
        YandexMetrica.reportRevenue(revenue)
    }

    private fun getSku() {

        // The first lambda handles errors and only shows a toast. The second stores all three
        // packages before initMainUI, because the label and click setup read those fields.
        Purchases.sharedInstance.getOfferingsWith({ error ->
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }, { offerings ->
            weekProductDetails = getProductPackage(WEEK_TAG, offerings)
            monthProductDetails = getProductPackage(MONTH_TAG, offerings)
            yearProductDetails = getProductPackage(YEAR_TAG, offerings)
            initMainUI()
            hide()
        })
    }

    private fun setButtonsClose() {
        // Back goes through onBackPressed and sets no result, while close returns RESULT_OK with
        // the "close" extra set to true.
        findViewById<ImageView>(box.vpn.proxy.R.id.back_btn).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(box.vpn.proxy.R.id.close).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("close", true))
            finish()
        }
    }

    companion object {
        private const val LOG_TAG = "ActivitySubscribeTAG"
        /**
         * These are compared for exact equality with Play product SKUs, both when choosing
         * packages and when matching a finished purchase, so the trailing underscores in the month
         * and year tags are part of the match.
         */
        const val WEEK_TAG = "week_trial"
        const val WEEK_NO_TRIAL_TAG = "week"
        const val MONTH_TAG = "1_month_"
        const val YEAR_TAG = "1_year_"
        const val BUY_SUBSCRIPTIONS = "BUY_SUBSCRIPTIONS"

        fun newIntent(context: Context): Intent {
            return Intent(context, ActivitySubscribe::class.java)
        }

        /**
         * Returns null when offerings has no "premium" entry or no package in it whose product SKU
         * equals tag exactly; if several packages match, the first one in availablePackages wins.
         */
        fun getProductPackage(tag: String, offerings: Offerings): Package? {
            val premium = offerings["premium"]
            return premium?.let {
                premium.availablePackages.find { availablePackage ->
                    return@find availablePackage.product.sku == tag
                }
            }
        }

    }

}
