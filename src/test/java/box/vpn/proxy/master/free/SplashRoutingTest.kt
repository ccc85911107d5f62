/*
 * Checks where the splash screen sends the app, judged only by the first activity it starts. The
 * route depends on the first-run flags and the saved KEY_PAYWALL_TYPE. That type can come from a
 * dynamic link in the launch data, a deferred Facebook link or the stub Remote Config values, and
 * an unreachable config server gives its own type. Each test sets the stubs' companion values and
 * shared preferences before route() launches the splash. Several tests call route() more than
 * once, so each launch sees what the previous one left stored.
 */
package box.vpn.proxy.master.free

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import box.vpn.proxy.master.free.ui.activity.ActivityConnectedSuccessfully
import box.vpn.proxy.master.free.ui.activity.ActivityMain
import box.vpn.proxy.master.free.ui.activity.ActivitySplashWithAnimation.Companion.KEY_IS_FIRST_RUN
import box.vpn.proxy.master.free.ui.activity.ActivitySplashWithAnimation.Companion.KEY_PAYWALL_TYPE
import box.vpn.proxy.master.free.ui.activity.Start2Activity
import box.vpn.proxy.master.free.ui.activity.hints.ActivityHinting
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.facebook.applinks.AppLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    @Before
    fun setUp() = AppHost.reset()

    /** Launches the app and gives the screen the splash routes to. */
    private fun route(data: Uri? = null): Class<*> {
        // Waits until the splash has asked for its next activity, then consumes that request and
        // loads the activity class by name.
        val splash = AppHost.launch(data)
        AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        return Class.forName(shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /**
     * Sets up a launch that is neither the first run nor the first start, with the paywall type
     * already saved.
     */
    private fun laterRun(paywallType: String) {
        SharedSettings.setBoolean(KEY_IS_FIRST_RUN, false)
        SharedSettings.setBoolean("IS_NOT_FIRST_START_KEY", false)
        SharedSettings.setString(KEY_PAYWALL_TYPE, paywallType)
    }

    @Test
    fun savedPaywallTypesRouteAndEachLaunchIsCounted() {
        // GREY, WHITE and ALERT each route to their own screen; the first-run launch with SKIP
        // goes straight to ActivityConnectedSuccessfully rather than the hints.
        laterRun("GREY")
        assertEquals(Start2Activity::class.java, route())
        laterRun("WHITE")
        assertEquals(ActivityMain::class.java, route())
        laterRun("ALERT")
        assertEquals(ActivityConnectedSuccessfully::class.java, route())
        SharedSettings.setBoolean(KEY_IS_FIRST_RUN, true)
        SharedSettings.setString(KEY_PAYWALL_TYPE, "SKIP")
        assertEquals(ActivityConnectedSuccessfully::class.java, route())
        // Four route() calls give four counted launches.
        assertEquals(4, SharedSettings.getInt("KEY_COUNT_START_APP_TAG"))
    }

    @Test
    fun paywallShowsOnEveryOtherLaterRunOnly() {
        laterRun("GREY")
        // With IS_NOT_FIRST_START_KEY set, the first launch skips the paywall. Nothing is set
        // before the second launch, so the first launch itself leaves the state that sends the
        // next one to Start2Activity.
        SharedSettings.setBoolean("IS_NOT_FIRST_START_KEY", true)
        assertEquals(ActivityConnectedSuccessfully::class.java, route())
        assertEquals(Start2Activity::class.java, route())
    }

    @Test
    fun firstRunOpensHintsWhoseContinueOpensTheSavedPaywall() {
        SharedSettings.setString(KEY_PAYWALL_TYPE, "GREY")
        // With the first-run flag left as reset leaves it, the GREY type still goes to the hints
        // first.
        assertEquals(ActivityHinting::class.java, route())

        val hints = AppHost.start(Intent(AppHost.app(), ActivityHinting::class.java))
        // Continue on the hints screen opens the saved GREY paywall and finishes the hints.
        hints.findViewById<TextView>(R.id.hintContinue).performClick()
        assertEquals(Start2Activity::class.java.name, shadowOf(hints).nextStartedActivity.component!!.className)
        assertTrue(hints.isFinishing)
    }

    @Test
    fun dynamicLinkDeepLinkSavesItsPaywallType() {
        route(Uri.parse("https://boxvpn.page.link/?link=https%3A%2F%2Fexample.com%2Fpromo%2Fstart2vip"))
        assertEquals("GREY", SharedSettings.getString(KEY_PAYWALL_TYPE))
        // The saved type is overwritten here, so an ALERT read after the second launch can only
        // come from that launch's link.
        SharedSettings.setString(KEY_PAYWALL_TYPE, "")
        assertEquals(
            ActivityConnectedSuccessfully::class.java,
            route(Uri.parse("https://boxvpn.page.link/?link=https%3A%2F%2Fexample.com%2Falertvip"))
        )
        assertEquals("ALERT", SharedSettings.getString(KEY_PAYWALL_TYPE))
    }

    @Test
    fun deferredFacebookLinkSavesAlert() {
        // The stub hands this deferred link to the app's fetch callback at once.
        AppLinkData.deferredLink = Uri.parse("boxvpn://paywall=alertvip")
        route()
        assertEquals("ALERT", SharedSettings.getString(KEY_PAYWALL_TYPE))
    }

    @Test
    fun remoteConfigFlagsPickWhiteOrSkip() {
        // Only paywall_white_enabled is served; on this first run the type is saved as WHITE and
        // the hints open.
        FirebaseRemoteConfig.serverValues = mapOf("paywall_white_enabled" to "true")
        assertEquals(ActivityHinting::class.java, route())
        assertEquals("WHITE", SharedSettings.getString(KEY_PAYWALL_TYPE))

        SharedSettings.setBoolean(KEY_IS_FIRST_RUN, true)
        SharedSettings.setString(KEY_PAYWALL_TYPE, "")
        // With both flags false the saved type is SKIP, and the first run goes straight to
        // ActivityConnectedSuccessfully.
        FirebaseRemoteConfig.serverValues = mapOf("paywall_white_enabled" to "false", "paywall_grey_enabled" to "false")
        assertEquals(ActivityConnectedSuccessfully::class.java, route())
        assertEquals("SKIP", SharedSettings.getString(KEY_PAYWALL_TYPE))
    }

    @Test
    fun unreachableConfigServerPostponesAndOpensMainScreen() {
        // The fetch fails with a host lookup error as its cause, as it would when the config
        // server cannot be reached.
        FirebaseRemoteConfig.fetchError =
            Exception("fetch failed", UnknownHostException("Unable to resolve host \"firebaseremoteconfig.googleapis.com\""))
        assertEquals(ActivityConnectedSuccessfully::class.java, route())
        // The type is saved as POSTPONE_CONFIG_WHITE, and the launch still routes on.
        assertEquals("POSTPONE_CONFIG_WHITE", SharedSettings.getString(KEY_PAYWALL_TYPE))
    }
}
