// Stand-in for the VPN API that server/Transporter.kt calls, which can't be had here. It serves
// GET /api/servers?isPremium=0|1 from a list of servers (stubs/servers.json unless its caller sets
// another), filtered by each entry's "isPremium", and GET /api/client_country with the country its
// caller sets, on 127.0.0.1.
package vpnapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import java.io.File
import java.net.InetAddress

object VpnApiServer {
    /** The caller's country code, as /api/client_country answers it. */
    @Volatile
    var country = "us"

    /** While true, every request answers 500, as a broken API does. */
    @Volatile
    var failing = false

    @Volatile
    private var servers = parse(File("stubs/servers.json").readText())

    private var server: MockWebServer? = null

    /** Takes the servers from a JSON array of ServerEntity objects, each with an "isPremium" flag. */
    fun setServers(json: String) {
        servers = parse(json)
    }

    private fun parse(json: String) = JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }

    /**
     * Starts the server once; gives its base URL.
     */
    @Synchronized
    fun start(): String {
        val running = server ?: MockWebServer().apply {
            dispatcher = ApiDispatcher()
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        server = running
        return running.url("/").toString()
    }

    private class ApiDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl
            if (failing || url == null) return MockResponse().setResponseCode(500)
            return when (url.encodedPath()) {
                "/api/servers" -> {
                    val premium = url.queryParameter("isPremium") == "1"
                    val list = JsonArray()
                    servers.filter { it.get("isPremium").asBoolean == premium }.forEach { list.add(it) }
                    MockResponse().setBody(JsonObject().apply { add("servers", list) }.toString())
                }
                "/api/client_country" -> MockResponse().setBody(country)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
}
