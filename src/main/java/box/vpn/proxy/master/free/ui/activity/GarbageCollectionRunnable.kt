/*
 * Runnable that requests garbage collection and swallows any exception thrown.
 */
package box.vpn.proxy.master.free.ui.activity

object GarbageCollectionRunnable : Runnable {
    override fun run() {
        try {
            System.gc()
        } catch (_: Exception) {
        }
    }
}
