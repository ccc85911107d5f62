/*
 * Maps the display names of the main server countries to three-letter country codes and resolves a
 * name to its code.
 */
package box.vpn.proxy.master.free.extensions

const val GERMANY_COUNTRY_CODE = "DEU"
const val RUSSIA_COUNTRY_CODE = "RUS"
const val NETHERLANDS_COUNTRY_CODE = "NLD"
const val TAIWAN_COUNTRY_CODE = "TWN"
const val JAPAN_COUNTRY_CODE = "JPN"
const val CHINA_COUNTRY_CODE = "CHN"
const val ITALY_COUNTRY_CODE = "ITA"
const val USA_COUNTRY_CODE = "USA"
const val UNITED_KINGDOM_COUNTRY_CODE = "GBR"

private val MAIN_COUNTRY_CODES = mutableMapOf(
    "Germany" to GERMANY_COUNTRY_CODE,
    "Italy" to ITALY_COUNTRY_CODE,
    "United Kingdom" to UNITED_KINGDOM_COUNTRY_CODE,
    USA_COUNTRY_CODE to USA_COUNTRY_CODE,
    "Netherlands" to NETHERLANDS_COUNTRY_CODE,
    "Russia" to RUSSIA_COUNTRY_CODE,
    "China optimized" to CHINA_COUNTRY_CODE,
    "Taiwan" to TAIWAN_COUNTRY_CODE,
    "Japan" to JAPAN_COUNTRY_CODE,
)

fun getCodeByCountryName(name: String): String {
    // Keys must match exactly, including case. "Russia" gives "RUS", and "USA" maps to itself. An
    // unknown name such as "France" is returned unchanged.
    return MAIN_COUNTRY_CODES[name] ?: name
}
