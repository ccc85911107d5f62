/*
 * Static helpers that read and write single string, int and boolean values in one private
 * SharedPreferences file named by APPLICATION_NAME, opened through MyVPNApp's application context.
 * Each setter writes with apply(), so the new value is visible in memory at once while the disk
 * write happens in the background. Each getter returns a fixed default when the key is missing,
 * and the two boolean getters differ only in that default.
 */
package box.vpn.proxy.master.free.util.sharedpr

import androidx.appcompat.app.AppCompatActivity

import box.vpn.proxy.master.free.MyVPNApp

class SharedSettings {
    companion object {
        private const val APPLICATION_NAME = "box.vpn.proxy.master.free"
        fun setString(key: String, value: String?) {
            val editor = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE).edit()
            // Per Android's editor contract, a null value removes the key, so a later getString
            // returns "".
            editor.putString(key, value)
            editor.apply()
        }

        fun getString(key: String): String {
            val user = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE)
           // Both a missing key and a null result come back as "", so callers never receive null.
           return user.getString(key, "") ?: ""
        }

        fun setInt(key: String, value: Int) {
            val editor = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE).edit()
            editor.putInt(key, value)
            editor.apply()
        }

        fun getInt(key: String): Int {
            val user = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE)

            // A key that was never set reads as 0.
            return user.getInt(key, 0)
        }

        fun setBoolean(key: String, value: Boolean) {
            val editor = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE).edit()
            editor.putBoolean(key, value)
            editor.apply()
        }

        fun getBoolean(key: String): Boolean {
            val user = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE)
            // A key that was never set reads as true here, so a flag that has never been stored
            // counts as on.
            return user.getBoolean(key, true)
        }
        fun getTryBoolean(key: String): Boolean {
            val user = MyVPNApp.applicationContext()
                .getSharedPreferences(APPLICATION_NAME, AppCompatActivity.MODE_PRIVATE)
            // Reads the same stored value as getBoolean, but a missing key gives false: an unset
            // key returns true there and false here.
            return user.getBoolean(key, false)
        }
    }
}
