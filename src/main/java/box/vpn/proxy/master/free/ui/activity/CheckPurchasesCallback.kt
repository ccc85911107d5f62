/*
 * Singleton purchase-error callback whose empty body silently drops every error.
 */
package box.vpn.proxy.master.free.ui.activity

import com.revenuecat.purchases.PurchasesError

object CheckPurchasesCallback : (PurchasesError) -> Unit {
    override fun invoke(error: PurchasesError) {}
}
