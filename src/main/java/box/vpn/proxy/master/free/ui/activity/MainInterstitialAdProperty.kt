package box.vpn.proxy.master.free.ui.activity

import com.google.android.gms.ads.InterstitialAd

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference bound to one activity's mainInterstitialAd; the name and getter signature
 * strings must match that property.
 */
class MainInterstitialAdProperty(successfully: ActivityConnectedSuccessfully) :
    MutablePropertyReference0Impl(
        successfully,
        ActivityConnectedSuccessfully::class.java,
        "mainInterstitialAd",
        "getMainInterstitialAd()Lcom/google/android/gms/ads/InterstitialAd;",
        0
    ) {
    public override fun get(): Any? = (this.receiver as ActivityConnectedSuccessfully).mainInterstitialAd

    /**
     * The property is not nullable, so null, like any value that is not an InterstitialAd, throws.
     */
    public override fun set(value: Any?) {
        (this.receiver as ActivityConnectedSuccessfully).mainInterstitialAd = value as InterstitialAd
    }
}
