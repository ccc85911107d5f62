/*
 * Tests both paywalls, ActivityMain and Start2Activity. Each test sets what the store sells and
 * which product the remote config names, opens the screen and waits for its start button. It then
 * checks the price line, the purchase outcome, the not-premium flag and the next screen started.
 */
package box.vpn.proxy.master.free

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import box.vpn.proxy.master.free.ui.activity.ActivityConnectedSuccessfully
import box.vpn.proxy.master.free.ui.activity.ActivityMain
import box.vpn.proxy.master.free.ui.activity.Start2Activity
import box.vpn.proxy.master.free.util.IS_NO_VIP_PREFERECES_KEY
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.Purchases

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    @Before
    fun setUp() = AppHost.reset()

    private fun open(screen: Class<out Activity>): Activity {
        val activity = AppHost.start(Intent(AppHost.app(), screen))
        // Every test opens its paywall here and touches it only after buttonStart is visible.
        AppHost.waitFor { activity.findViewById<View>(R.id.buttonStart).visibility == View.VISIBLE }
        return activity
    }

    /**
     * Takes the next started activity off the queue and gives its class name, or null when none
     * was started. A second call does not see the same activity again.
     */
    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun whitePaywallShowsTheConfiguredPriceAndLaterOpensMainScreen() {
        // Prices are micros of USD, so 9_990_000 is the 9.99 USD that the trial line shows for
        // 1_month_.
        AppHost.sell("week_trial" to 4_990_000, "1_month_" to 9_990_000)
        // The remote config names 1_month_ as the white paywall's product, so its price, not the
        // trial week's, is expected in the text.
        FirebaseRemoteConfig.serverValues = mapOf("white_paywall_subscription_id" to "1_month_")
        val paywall = open(ActivityMain::class.java)
        AppHost.waitFor { paywall.findViewById<View>(R.id.trialText).visibility == View.VISIBLE }
        assertEquals("then 9.99 USD / month (if not canceled)", paywall.findViewById<TextView>(R.id.trialText).text)

        paywall.findViewById<View>(R.id.buttonLater).performClick()
        assertEquals(ActivityConnectedSuccessfully::class.java.name, nextScreen(paywall))
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun weekWithoutTrialShowsNoPriceLineAndBackFinishesLater() {
        AppHost.sell("week" to 2_990_000)
        FirebaseRemoteConfig.serverValues = mapOf("white_paywall_subscription_id" to "week")
        val paywall = open(ActivityMain::class.java)
        AppHost.idle()
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.trialText).visibility)

        paywall.onBackPressed()
        assertFalse(paywall.isFinishing)
        // Back does not finish the screen at once. Stepping the main looper 700 ms runs the
        // delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun unpaidPurchaseShowsTheStoreErrorAndUserStaysFree() {
        AppHost.sell("week_trial" to 4_990_000)
        val paywall = open(ActivityMain::class.java)
        AppHost.idle()
        // reset left no purchase grant, so this purchase fails and the store's error toast is
        // expected.
        paywall.findViewById<View>(R.id.buttonStart).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The store is not available: no purchase was made.", ShadowToast.getTextOfLatestToast())
        // The user is still flagged as not premium, and no next screen was started.
        assertTrue(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
        assertNull(nextScreen(paywall))
    }

    @Test
    fun startDoesNothingWithoutOffering() {
        // reset left the offerings empty, so Start has nothing to buy.
        val paywall = open(Start2Activity::class.java)
        AppHost.idle()
        paywall.findViewById<View>(R.id.buttonStart).performClick()
        AppHost.idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(paywall))
    }

    @Test
    fun greyPaywallBuysTheConfiguredPackageAndMovesOn() {
        AppHost.sell("week_trial" to 4_990_000, "1_year_" to 29_990_000)
        FirebaseRemoteConfig.serverValues =
            mapOf("grey_paywall_subscription_id" to "1_year_", "grey_paywall_button_text" to "Try a year")
        // The next purchase grants an active, renewing premium entitlement, so buying should clear
        // the not-premium flag.
        Purchases.sharedInstance.purchaseGrants = AppHost.premium()
        val paywall = open(Start2Activity::class.java)
        val button = paywall.findViewById<TextView>(R.id.buttonStart)
        // The button text comes from the remote config and is already set by the time buttonStart
        // shows.
        assertEquals("Try a year", button.text)
        AppHost.idle()

        button.performClick()
        AppHost.waitFor { nextScreen(paywall) == ActivityConnectedSuccessfully::class.java.name }
        assertFalse(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
        // Exactly one YandexMetrica log line is expected for the purchase, carrying the bought
        // product's price of 29.99 USD as 29990000 micros.
        assertTrue(ShadowLog.getLogsForTag("YandexMetrica").single().msg.contains("priceMicros=29990000"))
    }

    @Test
    fun greyPaywallBackClosesTheAppLater() {
        val paywall = open(Start2Activity::class.java)
        paywall.onBackPressed()
        assertFalse(paywall.isFinishing)
        // As on the white paywall, Back finishes only after the main looper has run for 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(paywall.isFinishing)
    }
}
