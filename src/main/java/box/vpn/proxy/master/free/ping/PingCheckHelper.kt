/*
 * Pings URLs for keyed targets on its own looper thread and returns each result through a handler
 * the caller supplies. queueThumbnail stores the target's URL in requestMap and messages the
 * worker handler made in onLooperPrepared. That handler runs handleRequest, which pings the URL
 * and posts a Runnable to mResponseHandler, and the Runnable gives the result to the listener. The
 * thread must be started, with its looper prepared, before queueThumbnail or clearRequestQueue is
 * called, and a listener must be set before any result arrives.
 */
package box.vpn.proxy.master.free.ping

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import box.vpn.proxy.master.free.ping.PingHelper.getPingByArgPing

import java.util.concurrent.ConcurrentHashMap

class PingCheckHelper<T>(
    private val mResponseHandler: Handler,
    private val delay: Long = 5 * 1000L,
    private val delayCount: Long = 9
) : HandlerThread(TAG) {

    private var mListener: ThumbnailDownloadListener<T>? = null
    private var mHasQuit = false
    /**
     * Holds the latest URL for each target. A newer queueThumbnail for the same target replaces
     * it, so the older result no longer matches and is dropped.
     */
    private val requestMap: ConcurrentHashMap<T, String> = ConcurrentHashMap()
    /**
     * Incremented on the response handler's thread and read on this worker thread. It counts every
     * Runnable that runs, including ones that drop a stale result.
     */
    @Volatile
    private var requestsCounter = 0

    private var requestHandler: Handler? = null

    interface ThumbnailDownloadListener<in T> {
        fun onThumbnailDownloaded(target: T, thumbnail: String)
    }

    fun setThumbnailDownloadListener(listener: ThumbnailDownloadListener<T>) {
        mListener = listener
    }

    override fun onLooperPrepared() {

        requestHandler = object : Handler() {

            override fun handleMessage(msg: Message) {
                if (msg.what == MESSAGE_DOWNLOAD) {
                    @Suppress("UNCHECKED_CAST")
                    val target = msg.obj as T
                    Log.i(TAG, "Got a request for URL: " + requestMap[target])
                    handleRequest(target)
                }
            }
        }
    }

    private fun handleRequest(target: T) {
        try {
            val url = requestMap[target] ?: return
            // If the lookup or the conversion throws, the catch below logs it and nothing is
            // posted, so the target's map entry stays in place.
            val pingInt = getPingByArgPing(url).toInt()

            val request: Runnable = Runnable {
                requestsCounter++

                if (requestMap[target] !== url || mHasQuit) return@Runnable

                requestMap.remove(target)
                mListener!!.onThumbnailDownloaded(target, pingInt.toString())
            }

            // After delayCount results, further results are posted with a delay
            if (requestsCounter >= delayCount)
                // With the defaults, delayCount is 9 and delay is 5000, so once nine Runnables
                // have run, each later result waits 5 seconds.
                mResponseHandler.postDelayed(request, delay)
            else {
                mResponseHandler.post(request)
            }

        } catch (ioe: Exception) {
            Log.e(TAG, "Error downloading image", ioe)
        }

    }

    fun queueThumbnail(
        target: T,
        url: String?
    ) {
        Log.i(TAG, "Got a URL: " + url!!)
        requestMap.put(target, url)
        requestHandler!!.obtainMessage(MESSAGE_DOWNLOAD, target)
            .sendToTarget()
    }

    /**
     * Results that were already posted still run, but they find no map entry and skip the
     * listener.
     */
    fun clearRequestQueue() {
        requestHandler!!.removeMessages(MESSAGE_DOWNLOAD)
        requestMap.clear()
    }

    override fun quit(): Boolean {
        mHasQuit = true
        return super.quit()
    }

    companion object {
        private const val TAG = "PingCheckHelper"
        private const val MESSAGE_DOWNLOAD = 0
    }

}
