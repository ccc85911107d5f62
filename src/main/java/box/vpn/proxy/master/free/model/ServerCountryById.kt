/*
 * Ties each server country to its three-letter code and finds the country for a given code. The
 * codes are the same constants as in the name-to-code map, so a code resolved there, such as "CHN"
 * from "China optimized", can be looked up here.
 */
package box.vpn.proxy.master.free.model

import box.vpn.proxy.master.free.extensions.CHINA_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.GERMANY_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.ITALY_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.JAPAN_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.NETHERLANDS_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.RUSSIA_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.TAIWAN_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.UNITED_KINGDOM_COUNTRY_CODE
import box.vpn.proxy.master.free.extensions.USA_COUNTRY_CODE

enum class ServerCountryById(private val serverId: String) {
    GERMANY(GERMANY_COUNTRY_CODE),
    RUSSIA(RUSSIA_COUNTRY_CODE),
    NETHERLANDS(NETHERLANDS_COUNTRY_CODE),
    TAIWAN(TAIWAN_COUNTRY_CODE),
    JAPAN(JAPAN_COUNTRY_CODE),
    CHINA(CHINA_COUNTRY_CODE),
    ITALY(ITALY_COUNTRY_CODE),
    USA(USA_COUNTRY_CODE),
    UNITED_KINGDOM(UNITED_KINGDOM_COUNTRY_CODE);

    fun getServerId(): String {
        return this.serverId
    }

    companion object {
        // Находит страну по её ID
        fun getContryById(selectedId: String): ServerCountryById? {
            // Scans the constants in declaration order and returns the first exact match. For
            // example, "JPN" gives JAPAN, while "jpn" or an unmapped name such as "France" gives
            // null.
            for (country in values()) {
                if (country.getServerId() == selectedId) {
                    return country
                }
            }
            return null
        }
    }
}
