/*
 * Receives the server a user has selected from the list.
 */
package box.vpn.proxy.master.free.server.adapter

import box.vpn.proxy.master.free.model.entities.ServerEntity

interface ClickCallback {
    fun click(server: ServerEntity)
}
