// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: an ad is loaded as soon
// as it is asked for, and showing it opens and then closes it. Only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Loads at once and calls onAdLoaded before returning; real ads load over the network and
        // answer later.
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}

/**
 * The banner: a grey area once an ad is loaded.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
    }
}
