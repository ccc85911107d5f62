/*
 * Stateless button listener that dismisses the clicked dialog, whichever button was pressed.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.DialogInterface

object OnHoldDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
