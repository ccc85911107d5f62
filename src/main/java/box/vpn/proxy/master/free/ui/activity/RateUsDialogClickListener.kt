/*
 * Click listener bound to one AlertDialog that dismisses it, ignoring the clicked view.
 */
package box.vpn.proxy.master.free.ui.activity

import android.view.View

import androidx.appcompat.app.AlertDialog

class RateUsDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
