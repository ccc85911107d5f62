// Stand-in for Google Mobile Ads' initialization callback (an ad service, not rebuilt).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
