package box.vpn.proxy.master.free

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View

import box.vpn.proxy.master.free.model.entities.ServerEntity
import box.vpn.proxy.master.free.server.Transporter
import box.vpn.proxy.master.free.ui.activity.ActivityConnectedSuccessfully
import box.vpn.proxy.master.free.vpn.VpnBoxService

import com.android.billingclient.api.SkuDetails
import com.facebook.applinks.AppLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

import vpnapi.VpnApiServer

/**
 * Does the host's part for the tests and the start: the stand-in API, the bound VPN service, the
 * launcher, and the main looper.
 */
object AppHost {

    /** Puts the stand-ins back to their unpaid, empty defaults and points the app at the API. */
    fun reset() {
        // Points Transporter.API_URL_PROPERTY at the address that VpnApiServer.start() returns,
        // before any screen asks for servers.
        System.setProperty(Transporter.API_URL_PROPERTY, VpnApiServer.start())
        VpnApiServer.country = "us"
        VpnApiServer.failing = false
        // These are shared static state that outlives a single test, so each test must start from
        // reset().
        FirebaseRemoteConfig.serverValues = emptyMap()
        FirebaseRemoteConfig.fetchError = null
        AppLinkData.deferredLink = null
        Purchases.sharedInstance.offerings = Offerings(emptyMap())
        Purchases.sharedInstance.purchaserInfo = PurchaserInfo(EntitlementInfos(emptyMap()))
        Purchases.sharedInstance.purchaseGrants = null
    }

    /** Has the store sell these products, sku to price in micros of USD, in the "premium" offering. */
    fun sell(vararg products: Pair<String, Long>) {
        // Prices are in micros, so 9_990_000 is 9.99 USD.
        val packages = products.map { (sku, micros) -> Package(SkuDetails(sku, micros, "USD")) }
        Purchases.sharedInstance.offerings = Offerings(mapOf("premium" to Offering(packages)))
    }

    /**
     * By default the entitlement is active and set to renew.
     */
    fun premium(isActive: Boolean = true, willRenew: Boolean = true) =
        PurchaserInfo(EntitlementInfos(mapOf("premium" to EntitlementInfo(isActive, willRenew, null))))

    /** Has the API serve these basic and premium servers. */
    fun serve(vararg basic: ServerEntity, premium: List<ServerEntity> = emptyList()) {
        val json = JsonArray()
        // Adds isPremium to each server's JSON. Basic servers come first, and each list keeps its
        // order.
        basic.forEach { json.add(Gson().toJsonTree(it).asJsonObject.apply { addProperty("isPremium", false) }) }
        premium.forEach { json.add(Gson().toJsonTree(it).asJsonObject.apply { addProperty("isPremium", true) }) }
        VpnApiServer.setServers(json.toString())
    }

    /** [backup] are more hosts of the server, on its port. */
    fun server(id: Int, title: String, country: String, ip: String, port: Int, backup: List<String> = emptyList()) =
        ServerEntity(id, title, country, ip, port, "password", "1", backup)

    /** A VPN server's port on 127.0.0.1 that accepts connections. */
    fun listening() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    /** Opens the main screen as the app does, with the VPN service bound, once its buttons work. */
    fun mainScreen(): ActivityConnectedSuccessfully {
        // The service is registered before the screen starts, so the screen's bind finds it.
        bindVpnService()
        val screen = start(Intent(app(), ActivityConnectedSuccessfully::class.java)) as ActivityConnectedSuccessfully
        // The click listener is set only after the screen has finished loading, not during
        // setup().
        waitFor { screen.findViewById<View>(R.id.startConnection).hasOnClickListeners() }
        return screen
    }

    fun app(): MyVPNApp = RuntimeEnvironment.getApplication() as MyVPNApp

    /**
     * Registers VpnBoxService for bindService, as the system does for the manifest's service, and
     * has the system answer that the user allowed this app's VPN before.
     */
    fun bindVpnService() {
        // A null prepare result means VpnService.prepare returns null, which is what Android
        // returns when permission was already given.
        ShadowVpnService.setPrepareResult(null)
        // setupService runs the service's onCreate before it is bound.
        val service = Robolectric.setupService(VpnBoxService::class.java)
        val app = app()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnBoxService::class.java), service.onBind(null)
        )
    }

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    fun launch(data: android.net.Uri? = null): Activity {
        val app = app()
        // Fails at !! if the manifest names no launcher activity. A null data leaves a plain
        // launch.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data)
        return start(intent)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()

    /** Starts the activity that [from] asked for last. */
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity!!)

    /** Runs what is due on the main looper within a tenth of a second. */
    fun idle() = waitFor { true }

    /** Runs a minute of the main looper, then gives the time of its next task, zero for none. */
    fun nextTaskAfterAMinute(): Duration {
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idleFor(Duration.ofMinutes(1))
        // Duration.ZERO when nothing is scheduled.
        return mainLooper.nextScheduledTaskTime
    }

    /** Runs the main looper, and lets real time pass for the app's own threads, until [done]. */
    fun waitFor(timeoutMs: Long = 15000, stepMs: Long = 100, done: () -> Boolean) {
        // The deadline is wall-clock time because the app's own threads run in real time while the
        // looper clock is simulated.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the looper clock by stepMs; the 20 ms sleep gives background
            // threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            // Throws IllegalStateException once the real-time deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
