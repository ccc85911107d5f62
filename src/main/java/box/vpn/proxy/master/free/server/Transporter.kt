/*
 * Builds, once, the Retrofit service used for the server-list and client-country calls. The base
 * URL comes from the vpn.api.url system property when it is set, and otherwise from VPN_HOST_NAME.
 * Every call passes through the logging interceptor and HeadersInterceptor. Gson decodes the
 * server lists, and the RxJava2 adapter makes each call a Single.
 */
package box.vpn.proxy.master.free.server

import box.vpn.proxy.master.free.model.entities.ServersList
import box.vpn.proxy.master.free.ping.ColorsAnim

import io.reactivex.Single

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object Transporter {

    /**
     * Joins the six ColorsAnim pieces in order from a to f, using a new instance for each read.
     * The pieces d and e come back through their reversing getters.
     */
    private val VPN_HOST_NAME = ColorsAnim().a+ColorsAnim().b+ColorsAnim().c+ColorsAnim().d+ColorsAnim().e+ColorsAnim().f

    /**
     * A system property that, when set, gives the base URL instead, such as an API on this machine.
     */
    const val API_URL_PROPERTY = "vpn.api.url"

    /**
     * return TransportService object
     *
     * @return [.newInstance]
     */
    val requestTransportService = newInstance()

    interface TransportService {

        @get:GET("/api/servers?isPremium=1")
        val premiumSever: Single<ServersList>

        @get:GET("/api/servers?isPremium=0")
        val basicServer: Single<ServersList>

        @get:GET("/api/client_country")
        val country: Single<ResponseBody>
    }

    /**
     * @return the Retrofit service with the logging and headers interceptors
     */
    private fun newInstance(): TransportService {

        val loggingInterceptor = HttpLoggingInterceptor()
        // At level NONE the logging interceptor writes nothing.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE


        val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(HeadersInterceptor())
                .build()

        // The endpoint paths below begin with a slash, so Retrofit resolves them against the host
        // root and drops any path in the base URL.
        return Retrofit.Builder()
            .client(client)
            .baseUrl(System.getProperty(API_URL_PROPERTY) ?: VPN_HOST_NAME)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(TransportService::class.java)
    }

    private class HeadersInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
                    .newBuilder()
                    .build()
            return chain.proceed(request)
        }
    }

}
