// Stand-in for Firebase Crashlytics, which can't start without the maker's Firebase project: it
// writes the messages and exceptions it is given to the Android log. Only the members the app calls.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Non-fatal exception", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
