/*
 * Sets the app up once per process: it stores itself as the instance the companion returns, counts
 * started activities through its own lifecycle callbacks, and loads an interstitial ad at start
 * for users flagged as not premium. The ad's listener sets isSplashAdShowing while the ad is open
 * and isOpenInterstitialAdClosed once it closes, for other screens to read.
 */
package box.vpn.proxy.master.free

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import box.vpn.proxy.master.free.util.IS_NO_VIP_PREFERECES_KEY
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class MyVPNApp : Application(), Application.ActivityLifecycleCallbacks {

    var isSplashAdShowing = false
    var isOpenInterstitialAdClosed = false
    var openInterstitialAd: InterstitialAd? = null
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped. When one activity opens
     * another, the new one starts before the old one stops, so the count does not pass through
     * zero.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Set first, because applicationContext below throws while instance is still null.
        instance = this
        registerActivityLifecycleCallbacks(this)
        // The app-open ad is only for users without premium.
        if (SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY)) loadOpenInterstitialAd()
    }

    private fun loadOpenInterstitialAd() {
        openInterstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.ads_id_inter_open)
            adListener = object : AdListener() {
                override fun onAdOpened() {
                    isSplashAdShowing = true
                }

                override fun onAdClosed() {
                    isSplashAdShowing = false
                    isOpenInterstitialAdClosed = true
                }
            }
            // Loading runs in the background. Both flags stay false until the loaded ad is shown
            // and then closed.
            loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * True while no activity of the app is started, that is while the app is in the background.
     */
    fun appWasHided() = startedActivities == 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: MyVPNApp? = null

        fun getInstance(): MyVPNApp? = instance

        fun applicationContext(): Context = instance!!.applicationContext
    }
}
