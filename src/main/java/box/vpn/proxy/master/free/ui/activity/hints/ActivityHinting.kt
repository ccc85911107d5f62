/*
 * Shows the first-run hint and, on Continue, routes to one of two paywalls. It opens
 * Start2Activity when the saved paywall type equals the GREY name and ActivityMain for any other
 * stored value. It then finishes, so Back does not return to the hint.
 */
package box.vpn.proxy.master.free.ui.activity.hints

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.ui.activity.ActivityMain
import box.vpn.proxy.master.free.ui.activity.ActivitySplashWithAnimation
import box.vpn.proxy.master.free.ui.activity.Start2Activity
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

/**
 * The first-run hint. Continue opens the paywall that the saved paywall type picks.
 */
class ActivityHinting : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hinting)
        StatusBar.setStatusBarBackground(this)

        findViewById<TextView>(R.id.hintContinue).setOnClickListener {
            // The stored text is compared with the enum constant's name, so it must match that
            // name exactly, case included.
            val grey = SharedSettings.getString(ActivitySplashWithAnimation.KEY_PAYWALL_TYPE) ==
                ActivitySplashWithAnimation.KeyPaywallType.GREY.name
            startActivity(Intent(this, if (grey) Start2Activity::class.java else ActivityMain::class.java))
            finish()
        }
    }
}
