/*
 * Shared button listener that closes its dialog, ignoring the pressed button's index.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.DialogInterface

object OnHoldRestoredDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
