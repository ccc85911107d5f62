/*
 * Preference key names shared by code that reads and writes flags through SharedSettings.
 */
package box.vpn.proxy.master.free.util

const val IS_NO_VIP_PREFERECES_KEY = "IS_NO_VIP_PREFERECES_KEY"
const val IS_PREMIUM_HOLD_PREFERECES_KEY = "IS_PREMIUM_HOLD_PREFERECES_KEY"
const val IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY = "IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY"
