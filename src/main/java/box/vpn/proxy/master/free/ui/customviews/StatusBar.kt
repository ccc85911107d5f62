/*
 * Paints the given activity's status bar with the app's status_bar colour resource.
 */
package box.vpn.proxy.master.free.ui.customviews

import android.app.Activity

import androidx.core.content.ContextCompat

import box.vpn.proxy.master.free.R

object StatusBar {
    fun setStatusBarBackground(activity: Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar)
    }
}
