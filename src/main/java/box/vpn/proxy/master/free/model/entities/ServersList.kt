/*
 * Holds the list of server entries as a single object.
 */
package box.vpn.proxy.master.free.model.entities

data class ServersList(
    var servers: List<ServerEntity>
)
