package box.vpn.proxy.master.free.util

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.show(){
    // Dismisses any previous dialog first so only one is tracked at a time.
    hide()
    Progress.dialogProgressProgressDialog = CustomProgressDialog()
    Progress.dialogProgressProgressDialog?.show(supportFragmentManager, CustomProgressDialog::class.java.simpleName)

}

fun AppCompatActivity.hide(){
    try{
        Progress.dialogProgressProgressDialog?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }
}
