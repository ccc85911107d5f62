package box.vpn.proxy.master.free.ping

// Pieces of the API base URL; d and e are stored reversed.
class ColorsAnim {
    /**
     * Reading the pieces in order a, b, c, d, e, f gives the base URL used by Transporter.
     */
    val a = "htt"
    val b = "ps:/"
    val c = "/vpn-"
    val d = "evres"
        get() = field.reversed()
    val e = "sr"
        get() = field.reversed()
    val f = ".example"
}
