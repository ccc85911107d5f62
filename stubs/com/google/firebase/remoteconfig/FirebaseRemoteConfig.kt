// Stand-in for Firebase Remote Config, which is not served. The config server's values are empty
// until a test's or the start's own call sets them; fetchAndActivate makes them the active ones.
// Only the members the app calls.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private var activeValues: Map<String, String> = emptyMap()

    /**
     * Settings are ignored, so every fetchAndActivate fetches; the real client skips fetches
     * within the minimum interval.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * A completed task: true when the fetched values changed the active ones, or the fetch error.
     */
    fun fetchAndActivate(): Task<Boolean> {
        fetchError?.let { return Tasks.forException(it) }
        val changed = activeValues != serverValues
        activeValues = serverValues
        return Tasks.forResult(changed)
    }

    fun getString(key: String) = activeValues[key] ?: ""

    fun getBoolean(key: String) = activeValues[key].toBoolean()

    companion object {
        /** The values the config server holds. */
        var serverValues: Map<String, String> = emptyMap()

        /** When set, fetching fails with it, as when the config server can't be reached. */
        var fetchError: Exception? = null

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
