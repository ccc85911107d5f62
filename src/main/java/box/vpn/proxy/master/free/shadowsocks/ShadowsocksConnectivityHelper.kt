package box.vpn.proxy.master.free.shadowsocks

import java.net.InetSocketAddress
import java.net.Socket

object ShadowsocksConnectivityHelper {
    private const val TIMEOUT_MS = 2000

    /**
     * True when a TCP connection to host:port opens within the timeout.
     */
    fun isServerReachable(host: String, port: Int): Boolean = try {
        // use closes the socket as soon as the check is done. A bad host, a refusal or the
        // two-second timeout all count as unreachable.
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
        true
    } catch (e: Exception) {
        false
    }
}
