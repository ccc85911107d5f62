package box.vpn.proxy.master.free.util

import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import java.util.UUID

object DeviceUniqueIDHelper {
    private const val KEY_UNIQUE_ID = "KEY_DEVICE_UNIQUE_ID"

    /**
     * Made on the first call and kept, so the same install always gives the same ID.
     */
    fun getUniqueID(): String = SharedSettings.getString(KEY_UNIQUE_ID).ifEmpty {
        // The new ID is stored before it is returned, so every later call reads the same value.
        UUID.randomUUID().toString().also { SharedSettings.setString(KEY_UNIQUE_ID, it) }
    }
}
