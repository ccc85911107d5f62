/*
 * Activity helpers that open and close the one progress dialog kept in Progress.
 */
package box.vpn.proxy.master.free.util

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.show(){
    // Dismisses any dialog still on screen before the shared reference is replaced, so the earlier
    // one is not left showing.
    hide()
    Progress.progressDialog = CustomProgressDialog()
    Progress.progressDialog?.show(supportFragmentManager, CustomProgressDialog::class.java.simpleName)

}

fun AppCompatActivity.hide(){
    try{
        Progress.progressDialog?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }
}
