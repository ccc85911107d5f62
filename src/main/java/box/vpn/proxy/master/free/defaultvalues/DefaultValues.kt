package box.vpn.proxy.master.free.defaultvalues

import box.vpn.proxy.master.free.OutlinesPlugin

import java.util.Locale
import java.util.logging.Logger

val LOGGER: Logger = Logger.getLogger("box.vpn.proxy.master.free")

/**
 * The actions that act on one connection, so a failure of theirs is reported back as a result.
 */
val CONNECTION_INSTANCE_ACTIONS = setOf(
    OutlinesPlugin.StatusAction.START.value,
    OutlinesPlugin.StatusAction.STOP.value,
    OutlinesPlugin.StatusAction.IS_RUNNING.value
)

/**
 * Seconds as HH:MM:SS, for example 75 gives 00:01:15.
 */
fun Long.formatSecondsToConnectionTime(): String =
    String.format(Locale.ROOT, "%02d:%02d:%02d", this / 3600, this / 60 % 60, this % 60)
