/*
 * Shared dismiss listener that does nothing when a dialog closes.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.DialogInterface

object DisconnectDialogDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {}
}
