/*
 * Turns the ID from DeviceUniqueIDHelper into a fixed-length MD5 hex string.
 */
package box.vpn.proxy.master.free.util

import java.math.BigInteger
import java.security.MessageDigest

class DeviceID {
    private fun md5(input:String):String {
        val md = MessageDigest.getInstance("MD5")
        // The digest is read as a positive number, so toString(16) drops leading zero nibbles;
        // padStart puts them back, keeping every result 32 characters.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }

    fun getDeviceId() : String{
        return md5(DeviceUniqueIDHelper.getUniqueID())
    }

}
