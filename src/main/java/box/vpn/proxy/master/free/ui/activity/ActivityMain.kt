/*
 * Shows a trial subscription paywall and buys the chosen package through RevenueCat. On creation
 * it draws the static images and the privacy link, then fetches Firebase Remote Config; whether
 * that succeeds or fails it calls setupMonthPriceText, which picks a subscription id, shows the
 * start button, loads the RevenueCat offerings and stores the matching package in trialProduct.
 * Tapping start buys that package, and only a purchase with an active "premium" entitlement
 * reaches handlePurchase. handlePurchase logs Firebase and AppMetrica events, clears a preference
 * flag and opens ActivityConnectedSuccessfully.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica
import java.math.BigDecimal
import java.util.Currency

class ActivityMain : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ActivityMain::class.java)
        }
    }

    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Null until the offerings callback finds a package, so tapping start before then does
     * nothing.
     */
    private var trialProduct: Package? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBar.setStatusBarBackground(this)

        googleAnalytics = FirebaseAnalytics.getInstance(this)

        // Both stay hidden until setupMonthPriceText runs, which happens only after the remote
        // config fetch completes or fails.
        findViewById<LinearLayout>(R.id.button_start_layout).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.buttonStart).visibility = View.INVISIBLE


        Glide.with(this)
            .load(R.drawable.bg)
            .into(findViewById<ImageView>(R.id.imageBg))

        Glide.with(this)
            .load(R.drawable.ic_surprise_image)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.image))

        Glide.with(this)
            .load(R.drawable.bg_image)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.imageBgImage))

        findViewById<TextView>(R.id.privacyPolicyLink).text = Html.fromHtml(getString(R.string.privacy_policy_link))
        findViewById<TextView>(R.id.privacyPolicyLink).setLinkTextColor(resources.getColor(R.color.white))
        // Html.fromHtml turns the string resource into link spans, and LinkMovementMethod makes
        // those spans respond to taps.
        findViewById<TextView>(R.id.privacyPolicyLink).movementMethod = LinkMovementMethod.getInstance()

        // Starts the chain that ends in setupMonthPriceText, which shows the buttons and loads
        // prices.
        checkRemoteConfig()

    }

    override fun onBackPressed() {
        // The superclass is not called, so the screen closes only when finish runs 700 ms later.
        Handler().postDelayed(Runnable {
            finish()
        }, 700)
    }



    /**
     * A null or blank argument falls back to the "week_trial" id.
     */
    fun setupMonthPriceText(whiteSubscription: String? = null) {

        val skuString = if (whiteSubscription.isNullOrBlank()) {
            "week_trial"
        } else {
            whiteSubscription
        }

        var periodText = getString(R.string.weekly)
        // Only the exact ids "1_month_" and "1_year_" change the label; every other id, including
        // "week_trial", keeps the weekly text.
        when (skuString) {
            "1_month_" -> {
                periodText = getString(R.string.per_month)
            }
            "1_year_" -> {
                periodText = "/ " + getString(R.string.premium_one_year_label)
            }
        }

        // Leaves the paywall without buying and goes to the same screen a successful purchase
        // opens.
        findViewById<TextView>(R.id.buttonLater).setOnClickListener {
            startActivity(Intent(this, ActivityConnectedSuccessfully::class.java))
            finish()
        }
        findViewById<TextView>(R.id.buttonLater).paintFlags = findViewById<TextView>(R.id.buttonLater).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Pin the start button near the bottom of the screen once layout sizes are known
        findViewById<LinearLayout>(R.id.button_start_layout).post {
            // Runs inside post, after layout, so buttonStart already has a measured height.
            val defaultDisplay = windowManager.defaultDisplay
            val displaySize = Point()
            defaultDisplay.getSize(displaySize)
            val screenHeight: Int = displaySize.y

            // Top margin is screen height minus status bar, button height and 16 dp; for example,
            // 2000 − (60 + 150 + 48) = 1742 px at density 3.
            findViewById<LinearLayout>(R.id.button_start_layout).layoutParams.apply {
                (this as ViewGroup.MarginLayoutParams).setMargins(0, screenHeight - (getStatusBarHeight() + findViewById<TextView>(R.id.buttonStart).height + dpToPx(this@ActivityMain, 16f)), 0, 0)
                findViewById<LinearLayout>(R.id.button_start_layout).layoutParams = this
                findViewById<LinearLayout>(R.id.button_start_layout).visibility = View.VISIBLE

            }

        }

        findViewById<TextView>(R.id.buttonStart).visibility = View.VISIBLE



        // Offerings arrive asynchronously; an error only shows a toast and leaves trialProduct
        // null.
        Purchases.sharedInstance.getOfferingsWith(
            { error ->
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            },
            { offerings ->
                offerings["premium"]?.let {
                    // Runs only when the offerings contain "premium"; the package chosen for
                    // skuString becomes the product the start button buys.
                    ActivitySubscribe.getProductPackage(skuString, offerings)?.let { product ->
                        trialProduct = product
                        // A product whose sku is "week" keeps the trial text hidden.
                        if (product.product.sku != "week") {
                            findViewById<TextView>(R.id.trialText).visibility = View.VISIBLE
                            val priceString = getPriceString(product.product.priceAmountMicros,
                                product.product.priceCurrencyCode)
                            // Produces text such as "then 4.99 USD weekly (if not canceled)",
                            // built from the localized strings.
                            findViewById<TextView>(R.id.trialText).text = getString(R.string.then) + " $priceString " + periodText + " (" + getString(R.string.if_not_canceled) + ")"
                        }
                    }
                }
            }
        )

        // The click reads trialProduct when it happens, so it buys whatever package the offerings
        // callback has stored by then.
        findViewById<TextView>(R.id.buttonStart).setOnClickListener {
            trialProduct?.let { product ->
                makePurchase(product)
            }
        }

    }


    private fun getStatusBarHeight(): Int {
        // Looks up the platform's own dimension; a missing resource gives id 0, and the height
        // then counts as 0.
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        // Converts with the device density; 16 dp at density 2.0 gives 32 px, and toInt drops any
        // fraction.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }


    private fun checkRemoteConfig() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        // Default settings are applied; this call is not awaited before fetchAndActivate starts.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // A blank value still falls back to "week_trial" through the isNullOrBlank
                    // check in setupMonthPriceText.
                    val whiteSubscription = mFirebaseRemoteConfig.getString("white_paywall_subscription_id")
                    setupMonthPriceText(whiteSubscription)
                }
            }
            .addOnFailureListener {
                // On failure the default id is used and the exception goes to Crashlytics.
                setupMonthPriceText()
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    }

    private fun makePurchase(product: Package) {
        Purchases.sharedInstance.purchasePackageWith(
            this,
            product,
            { error, userCancelled ->
                if (!userCancelled) {
                    // A user cancellation shows nothing; other errors show a toast.
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
            }
        ) { purchase, purchaserInfo ->
            val entitlement = purchaserInfo.entitlements["premium"]
            // A purchase without an active "premium" entitlement is not logged and the screen
            // stays open.
            if (entitlement != null && entitlement.isActive) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase?) {
        val fbContentBundle = Bundle()
        // The Firebase event carries only the purchase's toString output.
        fbContentBundle.putString("fb_content", purchase.toString())

        // Currency and sku come from the stored package; they stay empty strings when trialProduct
        // is null.
        val skuDetails = trialProduct?.product
        var priceCurrencyCode = ""
        var sku = ""
        if (skuDetails != null) {
            sku = skuDetails.sku
            priceCurrencyCode = skuDetails.priceCurrencyCode
        }
        val bundle = Bundle()
        bundle.putString("item_id", purchase?.orderId)
        bundle.putString("purchaseToken", purchase?.purchaseToken)
        bundle.putString("originalJson", purchase?.originalJson)
        bundle.putString("sku", purchase?.sku)
        bundle.putString("CURRENCY", priceCurrencyCode)
        bundle.putString("CONTENT_TYPE", sku)
        bundle.putString("purchaseTime", purchase?.purchaseTime.toString())

        googleAnalytics.logEvent("BUY_SUBSCRIPTIONS", fbContentBundle)

        purchase?.let { nonNullPurchase ->
            sendAppMetricaPurchaseEvent(nonNullPurchase, priceCurrencyCode, skuDetails?.priceAmountMicros ?: 0)
        }

        // Writes false to this preference before leaving the paywall.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)

        startActivity(Intent(this, ActivityConnectedSuccessfully::class.java))
        finish()

    }

    private fun sendAppMetricaPurchaseEvent(purchase: Purchase, currency: String, priceMicros: Long) {
        // The receipt carries the purchase's original JSON and signature, so the revenue event
        // holds the store data for that order.
        val receipt = Revenue.Receipt.newBuilder()
            .withData(purchase.originalJson)
            .withSignature(purchase.signature)
            .build()

        // Price is passed in micros unchanged; the currency comes from the product's currency
        // code.
        val revenue = Revenue.newBuilderWithMicros(priceMicros, Currency.getInstance(currency)
            ?: Currency.getInstance("RUB"))
            .withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(receipt)
            .withPayload("{\"source\":\"Google Play\"}")
            .build()

        YandexMetrica.reportRevenue(revenue)
    }

    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String {
        // Integer division keeps whole cents, then the point moves two places: 4990000 micros
        // becomes 499, then 4.99, giving "4.99 USD".
        val priceAmountD = BigDecimal(priceMicros / 10000).movePointLeft(2)
        return "$priceAmountD $priceCurrencyCode"
    }

}
