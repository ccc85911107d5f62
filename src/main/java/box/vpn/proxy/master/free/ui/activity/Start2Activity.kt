/*
 * Shows a paywall screen that sells one subscription package through RevenueCat. On creation it
 * hides the purchase button, loads background images, starts a frame animation and fetches
 * Firebase Remote Config. When the fetch succeeds or fails, setupMonthPriceText picks the package
 * id and button label, pins the button to the bottom of the screen and loads offerings. The
 * matched package is kept in trialProduct, which the offerings callback, the button click and
 * handlePurchase all share. A purchase that activates the "premium" entitlement is reported to
 * Firebase Analytics and AppMetrica, writes a shared-settings flag and opens the connected screen.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.ui.customviews.GifView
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

class Start2Activity : AppCompatActivity() {

    /**
     * Set in onCreate and read in handlePurchase, so onCreate must run before any purchase
     * completes.
     */
    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Stays null until offerings load and contain the chosen package; while it is null, taps on
     * the button do nothing.
     */
    private var trialProduct: Package? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start2)

        StatusBar.setStatusBarBackground(this)

        // Obtain the FirebaseAnalytics instance.
        googleAnalytics = FirebaseAnalytics.getInstance(this)

        // Both start hidden so nothing can be tapped before setupMonthPriceText runs from the
        // Remote Config callback.
        findViewById<LinearLayout>(R.id.button_start_layout).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.buttonStart).visibility = View.INVISIBLE

        Glide
            .with(this)
            .load(R.drawable.bg)
            .into(findViewById<ImageView>(R.id.imageBg))
        Glide
            .with(this)
            .load(R.drawable.ic_surprise_image)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.image))

        Glide
            .with(this)
            .load(R.drawable.bg_image)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.imageBgImage))

        // Asynchronous, so the button appears only after the fetch finishes.
        checkRemoteConfig()
        findViewById<GifView>(R.id.startPremImg).isVisible = true
        findViewById<GifView>(R.id.startPremImg)?.background = getDrawable(R.drawable.anim_grey_paywall)
        val startPremBackground = findViewById<GifView>(R.id.startPremImg).background
        // The as? cast yields null when the drawable is not an AnimationDrawable, so start is
        // skipped instead of throwing.
        val animation = startPremBackground as? AnimationDrawable
        animation?.start()
    }

    override fun onBackPressed() {
        // super is not called, so the activity is not popped; instead the whole task is finished
        // 700 ms later.
        Handler().postDelayed(
            {
                finishAffinity()
            }, 700
        )
    }

    fun setupMonthPriceText(greySubscription: String? = null, greyButtonText: String? = null) {
        val sub: String = when {
            // A null or blank id, as on the failure path or with an empty Remote Config value,
            // falls back to "week_trial".
            greySubscription.isNullOrBlank() -> "week_trial"
            else -> greySubscription
        }

        when {
            // A blank label leaves the text from the layout in place.
            !greyButtonText.isNullOrBlank() -> findViewById<TextView>(R.id.buttonStart).text = greyButtonText
        }

        // Posted so it runs after layout, when the button's height has been measured; measured
        // earlier, that height would still be 0.
        findViewById<LinearLayout>(R.id.button_start_layout).post(
            Runnable {
                val display = this.windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                val height = size.y

                val bottomLayoutParams = findViewById<LinearLayout>(R.id.button_start_layout).layoutParams as ViewGroup.MarginLayoutParams
                // For example, display height 2000, status bar 60 and button height 140 give a top
                // margin of 1800, so the button's bottom edge meets the bottom of the space under
                // the status bar.
                bottomLayoutParams.setMargins(0, height - getStatusBarHeight() - findViewById<TextView>(R.id.buttonStart).height, 0, 0)
                findViewById<LinearLayout>(R.id.button_start_layout).layoutParams = bottomLayoutParams

                findViewById<LinearLayout>(R.id.button_start_layout).visibility = View.VISIBLE
            }
        )
        // The button is shown now, but its container becomes visible only inside the posted
        // runnable, after it has been positioned.
        findViewById<TextView>(R.id.buttonStart).visibility = View.VISIBLE

        val revenueCat = Purchases.sharedInstance
        // If no offering matches sub, trialProduct keeps its old value.
        revenueCat.getOfferingsWith(
            onError = {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            },
            onSuccess = { offerings ->
                ActivitySubscribe.getProductPackage(sub, offerings)?.let {
                    trialProduct = it
                }
            }
        )

        findViewById<TextView>(R.id.buttonStart).setOnClickListener {
            trialProduct?.let { makePurchase(it) }
        }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimension by name and returns 0 when it is missing, so the margin
        // is then computed without it.
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (statusBarHeightId > 0) {
            resources.getDimensionPixelSize(statusBarHeightId)
        } else {
            0
        }
    }

    private fun Context.dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    private fun checkRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val paywallSubscription = remoteConfig.getString("grey_paywall_subscription_id")
                    val paywallText = remoteConfig.getString("grey_paywall_button_text")
                    setupMonthPriceText(paywallSubscription, paywallText)
                }
            }
            .addOnFailureListener {
                setupMonthPriceText()
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    }

    private fun makePurchase(product: Package) {
        val revenueCat = Purchases.sharedInstance
        revenueCat.purchasePackageWith(
            activity = this,
            packageToPurchase = product,
            onError = { error, userCancelled ->
                if (!userCancelled) {
                    Toast.makeText(
                        this,
                        error.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onSuccess = { purchase, purchaserInfo ->
                when {
                    // A success without an active "premium" entitlement leaves the user on this
                    // screen.
                    purchaserInfo.entitlements["premium"]?.isActive == true -> handlePurchase(purchase)
                }
            }
        )
    }

    private fun handlePurchase(purchase: Purchase?) {
        val fbPr = Bundle()
        // Kotlin's toString on a null purchase gives "null", so this line never throws.
        fbPr.putString("fb_content", purchase.toString())

        val skuDetails = trialProduct?.product
        // The details come from trialProduct, the package chosen in setupMonthPriceText, and
        // become empty strings when it is absent.
        val subId = skuDetails?.sku ?: ""
        val currency = skuDetails?.priceCurrencyCode ?: ""
        val priceValue = (skuDetails?.priceAmountMicros ?: 0) / 1000000
        val productName = skuDetails?.sku ?: ""

        val atrWalletBundle = Bundle()
        atrWalletBundle.putString("item_id", purchase?.orderId)
        atrWalletBundle.putString("purchaseToken", purchase?.purchaseToken)
        atrWalletBundle.putString("originalJson", purchase?.originalJson)
        atrWalletBundle.putString("sku", purchase?.sku)
        atrWalletBundle.putString("CURRENCY", currency)
        atrWalletBundle.putString("CONTENT_TYPE", productName)
        atrWalletBundle.putString("purchaseTime", purchase?.purchaseTime.toString())
        // Only fbPr is logged, under the BUY_SUBSCRIPTIONS event.
        googleAnalytics.logEvent("BUY_SUBSCRIPTIONS", fbPr)

        purchase?.let {
            sendAppMetricaPurchaseEvent(
                purchase = it,
                currency = currency,
                price = skuDetails?.priceAmountMicros ?: 0
            )
        }
        // Stores false under this key before leaving; finish then removes the paywall from the
        // back stack.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        startActivity(Intent(this, ActivityConnectedSuccessfully::class.java))
        finish()
    }

    private fun sendAppMetricaPurchaseEvent(
        purchase: Purchase,
        currency: String,
        price: Long
    ) {
        // The receipt carries the original JSON and signature that Google Play returned for the
        // purchase.
        val receipt = Revenue.Receipt.newBuilder()
            .withData(purchase.originalJson)
            .withSignature(purchase.signature)
            .build()

        val yaCurrency = Currency.getInstance(currency) ?: Currency.getInstance("RUB")
        // The price is read as micros, so 4990000 means 4.99 of the currency, and the quantity is
        // fixed at 1.
        val revenue = Revenue.newBuilderWithMicros(
            price,
            yaCurrency
        )
            .withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(receipt)
            .withPayload("""{"source":"Google Play"}""")
            .build()
        YandexMetrica.reportRevenue(revenue)
    }

    private fun getPriceString(priceAmountMicros: Long, priceCurrencyCode: String): String {
        // Dividing micros by 10000 leaves hundredths, which movePointLeft(2) turns into units:
        // 4990000 and "USD" become 499, then "4.99 USD".
        val price = priceAmountMicros / 10000
        val result = BigDecimal(price).movePointLeft(2)
        return "$result $priceCurrencyCode"
    }
}
