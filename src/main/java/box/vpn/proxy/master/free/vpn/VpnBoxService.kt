/*
 * Handles start and stop requests made through the local binder. A start checks the server config,
 * probes the server over TCP and, on success, records the connection ID as active. Every request
 * ends in two local broadcasts: first the action's result with its error code, then
 * ON_STATUS_CHANGE with CONNECTED or DISCONNECTED. Receivers therefore see the outcome before the
 * status.
 */
package box.vpn.proxy.master.free.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import box.vpn.proxy.master.free.OutlinesPlugin
import box.vpn.proxy.master.free.shadowsocks.ShadowsocksConnectivityHelper

import org.json.JSONObject

/**
 * Keeps which connection is active and broadcasts each outcome to the main screen. The TUN
 * interface and the packet forwarding are the device's part and are not built here.
 */
class VpnBoxService : VpnService() {

    inner class LocalBinder : Binder() {
        val service: VpnBoxService
            get() = this@VpnBoxService
    }

    private val binder = LocalBinder()

    /**
     * Volatile, so a write from one thread is seen by reads on other threads without a lock.
     */
    @Volatile
    private var activeConnectionId: String? = null

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Needs the host, port and password of a reachable server; otherwise the START result carries
     * the error.
     */
    fun startConnection(connectionId: String?, config: JSONObject?) {
        // The checks run in order. A config missing any of the three keys fails before any probe.
        // The active ID changes only when both checks pass, so an earlier active connection stays
        // recorded after a failure.
        val errorCode = when {
            config == null || !config.has("host") || !config.has("port") || !config.has("password") ->
                OutlinesPlugin.ErrorCode.ILLEGAL_SERVER_CONFIGURATION
            // The probe can block for up to two seconds, and the calling thread waits that long.
            !ShadowsocksConnectivityHelper.isServerReachable(config.getString("host"), config.getInt("port")) ->
                OutlinesPlugin.ErrorCode.SERVER_UNREACHABLE
            else -> {
                activeConnectionId = connectionId
                OutlinesPlugin.ErrorCode.NO_ERROR
            }
        }
        broadcast(OutlinesPlugin.StatusAction.START, connectionId, errorCode)
        broadcastStatus(connectionId)
    }

    fun stopConnection(connectionId: String?) {
        // Clears whatever connection is active, whichever ID is passed, so the status that follows
        // reports DISCONNECTED.
        activeConnectionId = null
        broadcast(OutlinesPlugin.StatusAction.STOP, connectionId, OutlinesPlugin.ErrorCode.NO_ERROR)
        broadcastStatus(connectionId)
    }

    /**
     * A null ID never counts as active, even while the field is null too.
     */
    fun isConnectionActive(connectionId: String?) = connectionId != null && connectionId == activeConnectionId

    private fun broadcastStatus(connectionId: String?) {
        val status = if (isConnectionActive(connectionId)) OutlinesPlugin.ConnectionStatus.CONNECTED
        else OutlinesPlugin.ConnectionStatus.DISCONNECTED
        broadcast(OutlinesPlugin.StatusAction.ON_STATUS_CHANGE, connectionId, OutlinesPlugin.ErrorCode.NO_ERROR, status)
    }

    private fun broadcast(
        action: OutlinesPlugin.StatusAction,
        connectionId: String?,
        errorCode: OutlinesPlugin.ErrorCode,
        status: OutlinesPlugin.ConnectionStatus? = null
    ) {
        val intent = Intent(action.value)
            .putExtra(OutlinesPlugin.IntentExtra.CONNECTION_ID.value, connectionId)
            .putExtra(OutlinesPlugin.IntentExtra.ERROR_CODE.value, errorCode.value)
        // Only status broadcasts carry PAYLOAD; START and STOP results hold just the ID and the
        // error code.
        status?.let { intent.putExtra(OutlinesPlugin.IntentExtra.PAYLOAD.value, it.value) }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
