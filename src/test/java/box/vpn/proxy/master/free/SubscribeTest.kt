/*
 * Checks the subscribe screen against the stub store: the prices it shows, a purchase that is
 * refused and then granted, a restore, the store link and closing. setUp puts three products on
 * sale with amounts in millionths, so 4_990_000 shows as 4.99 USD. open() starts the screen and
 * then calls AppHost.idle() so the stub's posted answers are handled. A purchase fails while
 * purchaseGrants is null, and restore returns the stub's purchaserInfo, so a test makes the user
 * paid only by setting one of those.
 */
package box.vpn.proxy.master.free

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import box.vpn.proxy.master.free.ui.activity.ActivitySubscribe
import box.vpn.proxy.master.free.util.IS_NO_VIP_PREFERECES_KEY
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.revenuecat.purchases.Purchases

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscribeTest {

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.sell("week_trial" to 4_990_000, "1_month_" to 9_990_000, "1_year_" to 49_990_000)
    }

    private fun open(): Activity = AppHost.start(Intent(AppHost.app(), ActivitySubscribe::class.java)).also { AppHost.idle() }

    /**
     * Reads a TextView's text as a plain String for assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsThePricesOfWeekMonthAndYear() {
        val screen = open()
        // The weekly trial label uses the week_trial price, and the month and year totals show the
        // full product prices, each with a second, smaller price beside it.
        assertEquals("then 4.99 USD / week (if not canceled)", screen.text(R.id.weekly_label_trial))
        assertEquals("9.99 USD", screen.text(R.id.total_price_months))
        assertEquals("2.49 USD", screen.text(R.id.premiumOneMonthsPrice))
        assertEquals("49.99 USD", screen.text(R.id.total_price_year))
        assertEquals("0.99 USD", screen.text(R.id.premiumOneYearPrice))
    }

    @Test
    fun unpaidPurchaseShowsTheStoreErrorAndPaidOneClosesAsPremium() {
        val screen = open()
        // While purchaseGrants is still null the stub refuses the purchase, the toast shows its
        // error text and the screen stays open.
        screen.findViewById<View>(R.id.one_month_root).performClick()
        AppHost.idle()
        assertEquals("The store is not available: no purchase was made.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // Once purchaseGrants is set the yearly purchase succeeds, the stored flag reads premium
        // and the screen finishes.
        Purchases.sharedInstance.purchaseGrants = AppHost.premium()
        screen.findViewById<View>(R.id.iv_premiumOneYear).performClick()
        AppHost.idle()
        assertFalse(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun restoreClosesOnlyForAnActivePremium() {
        val screen = open()
        screen.findViewById<View>(R.id.restorePurchases).performClick()
        // The label reads Loading… while the stub's posted answer waits, and it returns to Restore
        // purchases once the answer arrives.
        assertEquals("Loading…", screen.text(R.id.restorePurchases_text))
        AppHost.idle()
        assertEquals("Restore purchases", screen.text(R.id.restorePurchases_text))
        // The stub's default purchaserInfo has no entitlements, so the restore finds nothing and
        // the screen stays open.
        assertFalse(screen.isFinishing)

        // This time restore returns an active premium, which closes the screen.
        Purchases.sharedInstance.purchaserInfo = AppHost.premium()
        screen.findViewById<View>(R.id.restorePurchases).performClick()
        AppHost.idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun storePageOpensAndCloseReturnsTheCloseResult() {
        val screen = open()
        screen.findViewById<View>(R.id.playMarketPurchasesLink).performClick()
        val browse = shadowOf(screen).nextStartedActivity
        // The store link must be an ACTION_VIEW of the Play subscriptions page.
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://play.google.com/store/account/subscriptions", browse.dataString)

        screen.findViewById<View>(R.id.close).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Closing returns RESULT_OK with close=true, the extra that also makes the server list
        // finish.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("close", false))
        assertTrue(screen.isFinishing)
    }
}
