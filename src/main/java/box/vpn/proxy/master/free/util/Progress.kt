/*
 * Holds the single progress dialog that the show and hide extensions share.
 */
package box.vpn.proxy.master.free.util

object Progress{
      var progressDialog : CustomProgressDialog? =null
}
