// Stand-in for Firebase Dynamic Links, which can't start without the maker's Firebase project: it
// reads the deep link that a dynamic-link URL in the intent's data carries in its "link" query
// parameter. Only the members the app calls.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    /**
     * A completed task with the link, or with null when the intent carries none.
     */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        // Reads only the link parameter; Firebase Dynamic Links also resolves short links over the
        // network.
        val link = intent?.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return Tasks.forResult(link?.let { PendingDynamicLinkData(Uri.parse(it)) })
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PendingDynamicLinkData(val link: Uri?)
