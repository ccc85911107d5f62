package box.vpn.proxy.master.free.model.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills countryCode from the JSON key "country_code". Every other field uses its own name as
 * the key.
 */
data class ServerEntity(
    var id: Int,
    var title: String,
    @SerializedName("country_code")
    var countryCode: String,
    var ip: String,
    var port: Int,
    var password: String,
    var cpu: String,
    var backup: List<String>
): Serializable
