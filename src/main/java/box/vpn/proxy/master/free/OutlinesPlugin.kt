/*
 * Gathers the codes that VpnBoxService broadcasts and the main screen reads. Each intent has a
 * StatusAction value as its action and an ErrorCode value as an extra. Status changes also carry a
 * ConnectionStatus value as the payload.
 */
package box.vpn.proxy.master.free

/**
 * The action names, error codes, intent extras and connection states shared by the main screen
 * and VpnBoxService.
 */
class OutlinesPlugin {

    enum class StatusAction(val value: String) {
        START("start"),
        STOP("stop"),
        ON_STATUS_CHANGE("onStatusChange"),
        IS_REACHABLE("isReachable"),
        IS_RUNNING("isRunning"),
        INIT_ERROR_REPORTING("initErrorReporting"),
        REPORT_EVENTS("reportEvents");

        /**
         * Compares an incoming action string with this value; a null action matches none.
         */
        fun `is`(action: String?) = value == action
    }

    enum class ErrorCode(val value: Int) {
        NO_ERROR(0),
        UNEXPECTED(1),
        VPN_PERMISSION_NOT_GRANTED(2),
        ILLEGAL_SERVER_CONFIGURATION(3),
        SERVER_UNREACHABLE(4)
    }

    enum class IntentExtra(val value: String) {
        CONNECTION_ID("connectionId"),
        ERROR_CODE("errorCode"),
        PAYLOAD("payload")
    }

    enum class ConnectionStatus(val value: Int) {
        INVALID(-1),
        CONNECTED(0),
        DISCONNECTED(1)
    }
}
