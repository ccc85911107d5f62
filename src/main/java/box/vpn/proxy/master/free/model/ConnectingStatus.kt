/*
 * Lists the three states of a connection.
 */
package box.vpn.proxy.master.free.model

enum class ConnectingStatus(){
    STATUS_CONNECTED,
    STATUS_DISCONNECTED,
    CONNECTING
}
