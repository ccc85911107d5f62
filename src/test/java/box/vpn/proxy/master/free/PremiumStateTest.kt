/*
 * Checks, under Robolectric, how the app reacts to the subscription state held by the stub
 * Purchases.sharedInstance: an active premium, one on hold, one recovered after a hold, the
 * resume-count popups, the ALERT paywall and the open interstitial ad. Each test first sets shared
 * preferences and the stub's purchaserInfo or purchaseGrants, then opens the main screen through
 * AppHost. The stub posts its answers to the main looper, so most assertions come after
 * AppHost.idle(). Dialogs are found by their message text through ShadowDialog.
 */
package box.vpn.proxy.master.free

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import box.vpn.proxy.master.free.ui.activity.ActivityConnectedSuccessfully
import box.vpn.proxy.master.free.ui.activity.ActivitySplashWithAnimation.Companion.KEY_PAYWALL_TYPE
import box.vpn.proxy.master.free.ui.activity.ActivitySubscribe
import box.vpn.proxy.master.free.util.IS_NO_VIP_PREFERECES_KEY
import box.vpn.proxy.master.free.util.IS_PREMIUM_HOLD_PREFERECES_KEY
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.revenuecat.purchases.Purchases

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PremiumStateTest {
    /**
     * shown() matches both texts as prefixes, so a dialog may carry more text after them.
     */
    private val onHold = "There is a problem with your subscription."
    private val recovered = "Your form of payment was updated, and your subscription has been recovered."

    @Before
    fun setUp() = AppHost.reset()

    /**
     * Collects every dialog shown so far whose android.R.id.message view starts with the given
     * text; a dialog without that view yields null and is left out by the == true check.
     */
    private fun shown(message: String): List<Dialog> = ShadowDialog.getShownDialogs().filter {
        it.findViewById<TextView>(android.R.id.message)?.text?.startsWith(message) == true
    }

    @Test
    fun activePremiumHidesTheTrialViewsAndAds() {
        Purchases.sharedInstance.purchaserInfo = AppHost.premium()
        val screen = AppHost.mainScreen()
        AppHost.idle()
        // Once the premium answer has been handled, the stored no-VIP flag must read false.
        assertFalse(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
        // All five views, from the trial offer to the banner ad, must be GONE; any one left
        // visible fails the test.
        listOf(R.id.trial, R.id.start_for_f, R.id.accept_text, R.id.ad_free_bg, R.id.adsBanner).forEach {
            assertEquals(View.GONE, screen.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun onHoldShowsItsDialogOnceAndFixOpensTheStorePage() {
        // This test drives the on-hold case: an entitlement that is not active but will renew.
        Purchases.sharedInstance.purchaserInfo = AppHost.premium(isActive = false, willRenew = true)
        val screen = AppHost.mainScreen()
        // Another check after the screen has opened; single() below fails if the on-hold dialog
        // appears more than once.
        screen.checkPurchases(false)
        AppHost.idle()
        assertTrue(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
        val dialog = shown(onHold).single() as AlertDialog

        // The positive button is the fix action, and it must start a view of the Play
        // subscriptions page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun premiumRestoredAfterHoldShowsTheRecoveredDialog() {
        // A hold flag left from an earlier on-hold check; the now active premium must turn it into
        // the recovered dialog and clear it.
        SharedSettings.setBoolean(IS_PREMIUM_HOLD_PREFERECES_KEY, true)
        Purchases.sharedInstance.purchaserInfo = AppHost.premium()
        AppHost.mainScreen()
        AppHost.idle()
        assertEquals(1, shown(recovered).size)
        assertFalse(SharedSettings.getTryBoolean(IS_PREMIUM_HOLD_PREFERECES_KEY))
    }

    @Test
    fun sixthResumeShowsThePremiumPopup() {
        // A stored count of 5 makes this opening the sixth counted resume, the one that shows the
        // premium popup.
        SharedSettings.setInt("key_count_show", 5)
        val screen = AppHost.mainScreen()
        // The popup is taken to be the latest dialog, and its start view must open
        // ActivitySubscribe.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.start).performClick()
        assertEquals(ActivitySubscribe::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun tenthResumeAfterFourStartsShowsTheRateDialog() {
        // Counts of 9 resumes and 4 starts make this the tenth resume after four starts.
        SharedSettings.setInt("key_count_show", 9)
        SharedSettings.setInt("KEY_COUNT_START_APP_TAG", 4)
        val screen = AppHost.mainScreen()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.star_3).performClick()
        // A star counts as lit when its background was created from ic_star_on; tapping star 3
        // must light stars 1 to 3 and leave 4 and 5 off.
        val lit = listOf(R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5).map {
            shadowOf(dialog.findViewById<View>(it).background).createdFromResId == R.drawable.ic_star_on
        }
        assertEquals(listOf(true, true, true, false, false), lit)

        dialog.findViewById<View>(R.id.rate).performClick()
        // Rate must open the market details page for the app's own package.
        assertEquals("market://details?id=box.vpn.proxy.master.free", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun alertPaywallTypeAsksToBuyInsteadOfConnecting() {
        // ALERT paywall type; week_trial goes on sale at 4_990_000, and purchaseGrants lets the
        // stub's purchase succeed with an active premium.
        SharedSettings.setString(KEY_PAYWALL_TYPE, "ALERT")
        AppHost.sell("week_trial" to 4_990_000)
        Purchases.sharedInstance.purchaseGrants = AppHost.premium()
        val screen = AppHost.mainScreen()
        screen.findViewById<View>(R.id.startConnection).performClick()
        val alert = shown("Connecting needs premium.").single() as AlertDialog
        // The connect button stays visible because the tap asked the user to buy and did not start
        // connecting.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.startConnection).visibility)

        // Accepting buys through the stub, which posts its success; after idle the stored flag
        // must read premium.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertFalse(SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY))
    }

    @Test
    fun freeUsersOpenAdIsShownOnceTheAppHasLoadedIt() {
        val app = MyVPNApp.getInstance()!!
        // The stub loads an ad as soon as it is asked, so the app's open ad is already loaded
        // before any screen opens.
        assertTrue(app.openInterstitialAd!!.isLoaded)
        AppHost.mainScreen()
        AppHost.idle()
        // The stub's show() opens the ad, closes it at once and unloads it, which is what both
        // assertions check.
        assertTrue(app.isOpenInterstitialAdClosed)
        assertFalse(app.openInterstitialAd!!.isLoaded)
    }

    @Test
    fun openAdLoadedAfterTwoStartsIsShownOnceAndTheRetriesEnd() {
        val app = MyVPNApp.getInstance()!!
        // A fresh stub ad, created unloaded and without a listener, replaces the app's own so that
        // the load happens only after the starts below.
        val openAd = InterstitialAd(app)
        app.openInterstitialAd = openAd
        AppHost.bindVpnService()
        // setup(), then restart() and start(), give the screen two starts before the ad is loaded.
        Robolectric.buildActivity(ActivityConnectedSuccessfully::class.java).setup().pause().stop().restart().start().resume()
        openAd.loadAd(AdRequest.Builder().build())
        // Only the stub's show() sets isLoaded back to false, so an unloaded ad here means it was
        // shown.
        AppHost.waitFor { !openAd.isLoaded }
        // The test takes a zero wait for the next task after a minute to mean that no retry is
        // left.
        assertEquals(Duration.ZERO, AppHost.nextTaskAfterAMinute())
    }
}
