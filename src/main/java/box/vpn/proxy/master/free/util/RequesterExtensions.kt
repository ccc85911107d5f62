/*
 * Short accessor that hands every caller the same Requester.INSTANCE.
 */
package box.vpn.proxy.master.free.util

import box.vpn.proxy.master.free.server.Requester

fun request() : Requester {
    return Requester.INSTANCE;
}
