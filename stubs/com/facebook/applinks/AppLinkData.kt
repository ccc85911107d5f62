// Stand-in for the Facebook SDK's deferred app links, which can't start without the maker's app
// id. The deferred link is what the attribution server would hold for this install: none until a
// test's own call sets one. Only the members the app calls.
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData private constructor(val targetUri: Uri?) {

    interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        /** The deferred link the attribution server holds for this install. */
        var deferredLink: Uri? = null

        @JvmStatic
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            // Answers at once on the caller's thread; the Facebook SDK answers later from a
            // background thread.
            completionHandler.onDeferredAppLinkDataFetched(deferredLink?.let { AppLinkData(it) })
        }
    }
}
