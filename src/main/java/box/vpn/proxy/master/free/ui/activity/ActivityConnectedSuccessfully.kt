/*
 * Runs the VPN main screen: it binds to VpnBoxService, listens for its local broadcasts, and turns
 * connect and disconnect taps into START and STOP requests. A connect tap plays an animation,
 * fetches the user's country and the server list, and picks a server. That is the first "cn"
 * server for a "cn" user, else the server chosen on the selection screen, else the lowest-ping
 * server outside the user's country. executeVPN builds a JSON config that executeAsync hands to
 * the service on a worker thread. Results return through sendPluginResult on the UI thread, which
 * checks the service, tries backup addresses or updates the UI, with statusConnection and two
 * flags deciding what is shown. Separately, RevenueCat entitlement checks set the no-VIP flag in
 * SharedSettings, which turns interstitial and banner ads, paywall prompts and the trial banner on
 * or off.
 */
package box.vpn.proxy.master.free.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import box.vpn.proxy.master.free.MyVPNApp
import box.vpn.proxy.master.free.OutlinesPlugin
import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.defaultvalues.LOGGER
import box.vpn.proxy.master.free.defaultvalues.CONNECTION_INSTANCE_ACTIONS
import box.vpn.proxy.master.free.defaultvalues.formatSecondsToConnectionTime
import box.vpn.proxy.master.free.extensions.getCodeByCountryName
import box.vpn.proxy.master.free.logger.MyLogHandler
import box.vpn.proxy.master.free.logger.PluginResults
import box.vpn.proxy.master.free.model.ConnectingStatus
import box.vpn.proxy.master.free.model.entities.ServerEntity
import box.vpn.proxy.master.free.ping.PingCheckHelper
import box.vpn.proxy.master.free.ping.PingHelper
import box.vpn.proxy.master.free.shadowsocks.ShadowsocksConnectivityHelper
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.hide
import box.vpn.proxy.master.free.util.request
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings
import box.vpn.proxy.master.free.vpn.VpnBoxService

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getPurchaserInfoWith
import com.revenuecat.purchases.purchasePackageWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica

import io.reactivex.rxkotlin.subscribeBy

import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.logging.Level

import kotlinx.android.synthetic.main.activity_connected_success.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * The service binding, broadcast receiver, retry counters and ad flags all live in fields of this
 * activity, so they reset with each new instance.
 */
class ActivityConnectedSuccessfully : AppCompatActivity() {
    /**
     * Chooses the loading animation, the label text and the follow-up step (country lookup or
     * delayed STOP) in showConnectionActions and startConnectionLoadingAnimation.
     */
    enum class ConnectionProcessType {
        CONNECTING, DISCONNECTING
    }

    /**
     * Seconds shown in connectedTime. startConnectionTimer adds one per second while isActive, and
     * showConnectUI(false) puts it back to 0.
     */
    private var connectionTime: Long = 0
    /**
     * These two flags form a rendezvous. The connected UI appears only after both the 2 s
     * animation delay (sets the first) and a confirmed start (sets the second through
     * showConnectActions(true)), whichever comes last. showConnectUI clears both for the next
     * attempt.
     */
    private var flagStartConnectionAnimationFinished = false
    private var flagStartConnectionFinished = false
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     */
    private val vpnBoxBroadcastReceiver = VpnBoxBroadcastReceiver()
    /**
     * Built during construction. The returned object only assigns vpnBoxService once the binding
     * actually connects.
     */
    private val serviceConnectListener = initServiceConnectionListener()
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every service call
     * checks it and, when null, reports UNEXPECTED through onVpnBoxServiceNotBound.
     */
    private var vpnBoxService: VpnBoxService? = null
    /**
     * True only while the connected UI is shown. The timer loop ends at its first tick after this
     * turns false.
     */
    private var isActive = false
    /**
     * Written on the worker thread by executeAsync for START and read by startBoxVpnConnection. It
     * is read again when the VPN permission result (request 100) restarts the connection.
     */
    private var startReqConfig: JSONObject? = null
    private var startReqConnectionId: String? = null
    /**
     * When false, executeVPN uses server.ip. sendPluginResult sets it after a START that left no
     * active tunnel, which moves later attempts onto the backup list. Success or running out of
     * backups clears it.
     */
    private var mainServerIpNotWork = false
    /**
     * Starts as STATUS_DISCONNECTED through initConnectionVariable and is CONNECTING while country
     * and servers load. handleConnectionActions acts only on connected or disconnected, so taps in
     * any other state, or with null, do nothing.
     */
    private var statusConnection: ConnectingStatus? = null
    /**
     * Created with the activity on the main thread and shared by the timer, the delayed gc, the
     * reconnect delay and the advert polling.
     */
    private var handler = Handler()
    /**
     * Read from SharedSettings on every access, so changes made by handlePurchase, disableAdvert
     * and enabledAdvert take effect at once.
     */
    private val isNoVip: Boolean
        get() = SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")
    /**
     * Raw body of the country request. CheckPingAsyncTask skips servers whose countryCode equals
     * it.
     */
    private var myCountry: String? = null
    private var pingCheckHelper: PingCheckHelper<Activity>? = null
    /**
     * Counts canShowAdvertisingVideo calls. It is never reset, so its 20-call limit covers the
     * whole life of the activity.
     */
    private var countCanShow: Int = 0
    /**
     * The disconnect confirmation, built once in initDisconnectDialog during onCreate before any
     * button can show it.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Both hold dialogs are kept so a repeated purchase check dismisses the one already showing
     * before it creates another.
     */
    private var dialogOnHold: Dialog? = null
    private var dialogOnHoldRestored: Dialog? = null

    /**
     * Read once when the instance is created. It is null when the stored string matches no enum
     * name, and ALERT turns connect, location and trial taps into the paywall alert for no-VIP
     * users.
     */
    val savedPaywallType: ActivitySplashWithAnimation.KeyPaywallType? =
            SharedSettings.getString("key_paywall_type").let { it1 ->
                ActivitySplashWithAnimation.KeyPaywallType.values().firstOrNull { it.name == it1 }
            }

    /**
     * Server of the current attempt, kept so sendPluginResult can call executeVPN again with the
     * next backup address.
     */
    private var selectedServer: ServerEntity? = null
    /**
     * Index of the next backup address. With two backups, the first failure uses index 0 and the
     * second uses index 1. On the third, 2 + 1 > 2, so executeVPN gives up and resets it to 0.
     */
    private var selectedServerBackupNumber: Int = 0
    /**
     * Host put into the last config, either the main IP or a backup address.
     */
    private var serverUrl: String = ""
    /**
     * Country code derived from the server title by showSelectedServer and shown in the server
     * indicator.
     */
    private var serverCodeCountry: String = ""

    /**
     * Built in initPurchases, which runs before setContentView. It only triggers checkPurchases;
     * entitlements themselves come from RevenueCat.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var disconnectPopupView: View

    private lateinit var googleAnal: FirebaseAnalytics

    /**
     * The "week_trial" package found by getSku. Until offerings arrive it stays null, and the
     * paywall alert's OK button then only closes the dialog.
     */
    private var weekProductDetails: Package? = null

    /**
     * While these two are true, showMainAd and showDisconnectAd keep polling every 2 s. Each
     * clears its own flag only when the ad is actually shown.
     */
    private var isNeedMainAdShown = false
    private var isNeedDisconnectAdShown = false
    /**
     * Ensures the app's open ad is shown at most once per activity instance. Later onStart calls
     * go to the main ad instead.
     */
    private var isOpenAdShown = false

    /**
     * setContentView has to come before initDisconnectDialog, initAdd, initBg and the first
     * showConnectActions, because all of them look up views. Button listeners are attached only
     * later, from getSku's success callback through initMainUI.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBar.setStatusBarBackground(this)
        initPurchases()
        setContentView(R.layout.activity_connected_success)

        initDisconnectDialog()
        initAdd()

        googleAnal = FirebaseAnalytics.getInstance(this)

        initConnectionVariable()
        initBg()


        // Only START, STOP and ON_STATUS_CHANGE broadcasts from the service reach
        // VpnBoxBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnBoxBroadcastReceiver, IntentFilter().apply {
            addAction(OutlinesPlugin.StatusAction.START.value)
            addAction(OutlinesPlugin.StatusAction.STOP.value)
            addAction(OutlinesPlugin.StatusAction.ON_STATUS_CHANGE.value)
        })

        // Draws the disconnected state first. If the bound service reports a live tunnel,
        // onServiceConnected replaces it with the connected UI.
        showConnectActions(false)

        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onDestroy.
        this.bindService(
                Intent(this, VpnBoxService::class.java),
                serviceConnectListener, Context.BIND_AUTO_CREATE
        )

        initGarbageCollection()

        getSku()
    }

    /**
     * Glide loads each static drawable into its ImageView, so image decoding is left to Glide and
     * not done by the layout inflater.
     */
    private fun initBg() {
        Glide
            .with(this@ActivityConnectedSuccessfully)
            .load(R.drawable.bg)
            .into(findViewById<ImageView>(R.id.background))

        Glide
                .with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.bg_image)
                .fitCenter()
                .into(findViewById<ImageView>(R.id.imageBgImage))

       Glide
                .with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.main_connection_disconnected)
                .into(findViewById<ImageView>(R.id.startConnection))

        Glide
                .with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.main_connection_connected)
                .into(findViewById<ImageView>(R.id.endConnection))

        Glide
                .with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.activity_connection_start_animation_background)
                .into(findViewById<ImageView>(R.id.disconnectBackground))

        Glide
                .with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.bg_location)
                .into(findViewById<ImageView>(R.id.changeLocationBackground))

        Glide.with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.down)
                .into(findViewById<AppCompatImageView>(R.id.selectServerDetailsBackground))

        Glide.with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.ic_fastest_server)
                .into(findViewById<ImageView>(R.id.imageView))

        Glide.with(this@ActivityConnectedSuccessfully)
                .load(R.drawable.banner_no_ads_bg)
                .into(findViewById<ImageView>(R.id.ad_free_bg))
    }

    /**
     * False when the application instance is null, and true only when its splash-ad flag is set.
     */
    private fun isAdSplashShow() = MyVPNApp.getInstance()?.isSplashAdShowing == true

    /**
     * Posts a single System.gc request 10 s (10 * 1000 ms) after creation.
     */
    private fun initGarbageCollection() {
        handler.postDelayed({ System.gc() }, 10 * 1000L)
    }

    /**
     * Per-uid byte totals captured by updatePreviousTraffData just before a confirmed disconnect.
     */
    private var previousLoadedTraff: Long? = null
    private var previousSendedTraff: Long? = null

    /**
     * Runs on executeAsync's worker thread. If VPN permission is still needed, prepareVpnService
     * launches the system consent screen, and the start resumes in onActivityResult under request
     * code 100.
     */
    private fun prepareAndRunVpnConnection() {
        if (prepareVpnService())
            startBoxVpnConnection()
    }

    /**
     * Re-posts itself every 1000 ms. Each tick checks isActive first, so the chain stops at the
     * first tick after the UI leaves the connected state.
     */
    private fun startConnectionTimer() {
        handler.postDelayed({
            if (isActive) {
                connectionTime++
                connectedTime.text = connectionTime.formatSecondsToConnectionTime()
                startConnectionTimer()
            }
        }, 1000)
    }

    /**
     * Treated as not hidden when the application instance is null.
     */
    private fun appWasHided() = MyVPNApp.getInstance()?.appWasHided() ?: false

    /**
     * Each attempt, backup retries included, gets a fresh UUID that is saved as key_id_connection.
     * Later STOP requests and the check in onServiceConnected therefore always refer to the most
     * recent attempt.
     */
    private fun executeVPN(server: ServerEntity) {
        val uuid = UUID.randomUUID().toString()
        SharedSettings.setString("key_id_connection", uuid)

        val args = JSONArray()
        val config = JSONObject()
        try {
            if (!mainServerIpNotWork) {
                config.put("host", server.ip)
                serverUrl = server.ip
            } else {
                // after a failed start, the backup addresses are tried one by one
                val serverBackupData = server.backup
                // Runs when every backup has been tried. The retry state is cleared, the UI goes
                // back to disconnected and no START is sent.
                if (selectedServerBackupNumber + 1 > serverBackupData.size) {
                    Toast.makeText(this, "Connect error", LENGTH_SHORT).show()
                    mainServerIpNotWork = false
                    selectedServer = null
                    selectedServerBackupNumber = 0
                    statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                    showConnectActions(false)
                    return
                }
                config.put("host", serverBackupData[selectedServerBackupNumber])
                serverUrl = serverBackupData[selectedServerBackupNumber]
                selectedServerBackupNumber++
            }

            // Port and password come from the server entity, and the cipher method is fixed for
            // every server.
            config.put("port", server.port)
            config.put("password", server.password)
            config.put("method", "aes-256-cfb")
            // index 0 is a placeholder, the config is read from index 1
            args.put("sdfds")
            args.put(config)
            // Updates the country indicator and stores the server id as key_current_server.
            // sendPluginResult and onServiceConnected reset that id to 0.
            showSelectedServer(server)
            SharedSettings.setInt("key_current_server", server.id)
        } catch (e: Exception) {
        }

        // executeAsync reads the config back from index 1 of args.
        executeAsync(uuid, OutlinesPlugin.StatusAction.START.value, args)

    }

    /**
     * key_count_show grows by one on every resume. Every 6th resume may show the VIP dialog. Every
     * 10th, once the app has started more than 3 times, shows the rate dialog. At count 30 both
     * appear; at 12 only the VIP check runs.
     */
    override fun onResume() {
        super.onResume()
        // Entitlements are checked again on each resume, so a subscription bought elsewhere turns
        // the ads off without a restart.
        checkPurchases()

        SharedSettings.setInt(
                "key_count_show",
                SharedSettings.getInt("key_count_show") + 1
        )

        if (SharedSettings.getInt("key_count_show") % 6 == 0) {
            showVIPDialog()
        }

        if (SharedSettings.getInt("key_count_show") % 10 == 0 &&
                SharedSettings.getInt("KEY_COUNT_START_APP_TAG") > 3
        ) {
            showRateUsDialog()
        }
    }

    /**
     * The confirmation is built once and reused. Its disconnect button records traffic totals,
     * then calls handleConnectionActions, which starts disconnecting only when statusConnection is
     * STATUS_CONNECTED. No-VIP users also get a disconnect ad queued.
     */
    private fun initDisconnectDialog() {
        disconnectPopupView = LayoutInflater.from(this).inflate(R.layout.disconnect_popup, null)
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
            .setView(disconnectPopupView)
        val start = disconnectPopupView.findViewById(R.id.disconnect) as ImageView
        val cancel = disconnectPopupView.findViewById(R.id.cancel) as ImageView


        dialog = builder.create()

        start.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                updatePreviousTraffData()
                handleConnectionActions()

                if (isNoVip) {
                    isNeedDisconnectAdShown = true
                    showDisconnectAd()
                }

                dialog.dismiss()
            }
        })

        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
        // Moves the dialog window to the bottom of the screen by rewriting its layout attributes.
        dialog.window?.apply {
            val wlp = attributes
            wlp.gravity = Gravity.BOTTOM
            attributes = wlp
        }
        dialog.setOnDismissListener { }
    }

    /**
     * For no-VIP users, the first start shows the app's open ad, retrying until it can. Later
     * starts queue the main ad only when the open ad has been closed and no splash ad is showing.
     * The trial banner is refreshed every time because the VIP flag may have changed.
     */
    override fun onStart() {
        super.onStart()
        if(isNoVip){
            if(!isOpenAdShown) {
                showOpenAd()
            } else if(MyVPNApp.getInstance()!!.isOpenInterstitialAdClosed && !isAdSplashShow()){
                isNeedMainAdShown = true
                showMainAd()
            }
        }
        initTrialButton()
    }

    /**
     * Undoes the receiver registration and service binding made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(vpnBoxBroadcastReceiver)

        baseContext.unbindService(serviceConnectListener)
    }


    /**
     * Picks the server with the lowest ping, skipping servers in the user's own country and "cn"
     * servers. If every server is skipped, the first entry of the list is returned. The list is
     * never empty here, because loadServers checks that before starting the task.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class CheckPingAsyncTask : AsyncTask<List<ServerEntity>, Void, ServerEntity>() {
        override fun doInBackground(vararg params: List<ServerEntity>): ServerEntity {
            var res = params[0][0]
            var bestPing = Double.MAX_VALUE
            for (item in params[0]) {
                if (myCountry != item.countryCode && item.countryCode != "cn") {
                    val ping = PingHelper.getPingByServer(item)
                    if (ping < bestPing) {
                        bestPing = ping
                        res = item
                    }
                }
            }
            return res
        }

        /**
         * Runs on the main thread, where tryToConnect and the UI changes it triggers are allowed.
         */
        override fun onPostExecute(result: ServerEntity) {
            tryToConnect(server = result)
        }

    }

    /**
     * Storing the server first lets the backup retry in sendPluginResult call executeVPN again
     * with the same server.
     */
    fun tryToConnect(server: ServerEntity) {
        selectedServer = server
        executeVPN(server = server)
    }

    /**
     * Created only by initAdd for no-VIP users. showMainAd and showDisconnectAd test isInitialized
     * before using them.
     */
    lateinit var mainInterstitialAd: InterstitialAd
    lateinit var disconnectInterstitialAd: InterstitialAd

    /**
     * TrafficStats gives cumulative bytes for this app's uid, so these are snapshots taken at
     * disconnect time, not per-session amounts.
     */
    private fun updatePreviousTraffData(){
        previousSendedTraff = TrafficStats.getUidTxBytes(applicationInfo.uid)
        previousLoadedTraff = TrafficStats.getUidRxBytes(applicationInfo.uid)
    }


    private fun showOpenAd() {
        val openAd = MyVPNApp.getInstance()?.openInterstitialAd

        // Retries every 2 s until the app's open ad is loaded and the app is in the foreground, and
        // stops once the ad has been shown.
        if (!isOpenAdShown && openAd != null && openAd.isLoaded && !appWasHided()) {
            openAd.show()
            isOpenAdShown = true
        } else if (!isOpenAdShown)
            Handler().postDelayed({ showOpenAd() }, 2000)
    }

    /**
     * Polls every 2 s while isNeedMainAdShown is set, and shows the ad only when it is loaded and
     * the app is in the foreground. If the ads were never created, as when the user became no-VIP
     * after onCreate, initAdd builds them before the next poll.
     */
    private fun showMainAd() {
        if(isNeedMainAdShown) {
            if (::mainInterstitialAd.isInitialized) {
                if (mainInterstitialAd.isLoaded && !appWasHided()) {
                    mainInterstitialAd.show()
                    isNeedMainAdShown = false
                } else
                    Handler().postDelayed({ showMainAd() }, 2000)
            } else {
                initAdd()
                Handler().postDelayed({ showMainAd() }, 2000)
            }
        }
    }

    /**
     * Same polling scheme as showMainAd, driven by isNeedDisconnectAdShown and the disconnect
     * interstitial.
     */
    private fun showDisconnectAd() {
        if(isNeedDisconnectAdShown) {
            if (::disconnectInterstitialAd.isInitialized) {
                if (disconnectInterstitialAd.isLoaded && !appWasHided()) {
                    disconnectInterstitialAd.show()
                    isNeedDisconnectAdShown = false
                } else
                    Handler().postDelayed({ showDisconnectAd() }, 2000)
            } else {
                initAdd()
                Handler().postDelayed({ showDisconnectAd() }, 2000)
            }
        }
    }

    /**
     * Starts loading as soon as it is created and reloads after every close, so the next
     * disconnect usually finds an ad ready. The other callbacks do nothing.
     */
    private fun initDisconnectAd() {
        disconnectInterstitialAd = InterstitialAd(this)
        disconnectInterstitialAd.adUnitId = getString(R.string.ads_id_inter_disconnect)
        disconnectInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                disconnectInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        disconnectInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Same setup as initDisconnectAd, with the main ad unit: load now and reload after each close.
     */
    private fun initMainAd() {
        mainInterstitialAd = InterstitialAd(this)
        mainInterstitialAd.adUnitId = getString(R.string.ads_id_inter_main)
        mainInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                mainInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        mainInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Does nothing for VIP users. When the retry loops call it again, both interstitials are
     * recreated and the banner reloads.
     */
    private fun initAdd() {
        if (isNoVip) {
            initMainAd()
            initDisconnectAd()
            findViewById<AdView>(R.id.adsBanner).loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Disconnecting goes through the confirmation dialog. Connecting calls handleConnectionActions
     * directly.
     */
    private fun initOnConnectButton() {
        endConnection.setOnClickListener { showDisconnectPopup() }
        startConnection.setOnClickListener { handleConnectionActions() }
    }

    private fun showDisconnectPopup() {
        // Showing a dialog on a finishing activity's window would fail, so the request is skipped
        // then.
        if (!isFinishing) dialog.show()

    }


    /**
     * The ad-free background, start label, trial frame and accept text all follow isNoVip. A tap
     * on the trial frame opens the paywall alert for ALERT users and the subscription screen for
     * everyone else.
     */
    private fun initTrialButton() {
        findViewById<ImageView>(R.id.ad_free_bg).visibility = if (isNoVip) View.VISIBLE else View.GONE
        start_for_f.visibility = if (isNoVip) View.VISIBLE else View.GONE
        trial.visibility = if (isNoVip) View.VISIBLE else View.GONE
        accept_text.visibility = if (!isNoVip) View.GONE else View.VISIBLE

        findViewById<FrameLayout>(R.id.trial).setOnClickListener {
            if(savedPaywallType == ActivitySplashWithAnimation.KeyPaywallType.ALERT && isNoVip)
                showPaywallAlert()
            else
                startActivity(ActivitySubscribe.newIntent(this@ActivityConnectedSuccessfully))
        }
    }

    /**
     * The selection screen returns its choice under request code 5, which onActivityResult
     * handles.
     */
    private fun initOtherButton() {
        changeLocation.setOnClickListener {
            if(savedPaywallType == ActivitySplashWithAnimation.KeyPaywallType.ALERT && isNoVip)
                showPaywallAlert()
            else
                startActivityForResult(ActivityServerSelection.newIntent(this, isNoVip), 5)
        }
    }

    private fun initButtons() {
        initOnConnectButton()
        initOtherButton()
        initTrialButton()
    }

    private fun initConnectionVariable() {
        statusConnection = ConnectingStatus.STATUS_DISCONNECTED
    }

    /**
     * Taps made while CONNECTING, or when the status is null, fall into the empty branch, so a
     * second start cannot begin during a pending one.
     */
    private fun handleConnectionActions() {
        when (statusConnection) {
            ConnectingStatus.STATUS_CONNECTED -> showConnectionActions(ConnectionProcessType.DISCONNECTING)
            ConnectingStatus.STATUS_DISCONNECTED -> {
                if(savedPaywallType == ActivitySplashWithAnimation.KeyPaywallType.ALERT && isNoVip)
                    showPaywallAlert()
                else
                    showConnectionActions(ConnectionProcessType.CONNECTING)
            }
            else -> {}
        }
    }

    /**
     * OK starts the week-trial purchase only if getSku has already found that package.
     */
    private fun showPaywallAlert(){
        val alert = AlertDialog.Builder(this)
        alert.setMessage(this.getString(R.string.paywall_alert))
        alert.setPositiveButton("OK") { dialog, whichButton ->
            weekProductDetails?.let { makePurchase(it) }
            dialog.dismiss()
        }
        alert.setNegativeButton(this.getString(R.string.cancel)) { dialog, whichButton -> dialog.dismiss() }
        val dialog = alert.create()
        if (!isFinishing)
            dialog.show()
    }

    /**
     * An error only shows a toast. On success the week package is kept, and initMainUI attaches
     * the button listeners.
     */
    private fun getSku() {
        Purchases.sharedInstance.getOfferingsWith({
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }) { entitlementMap ->
            ActivitySubscribe.getProductPackage("week_trial", entitlementMap)?.apply {
                weekProductDetails = this
            }
            initMainUI()
            hide()
        }

    }

    /**
     * Errors show a toast unless the user cancelled. On success, handlePurchase runs only when a
     * "premium" entitlement exists.
     */
    private fun makePurchase(inApp: Package) {
        Purchases.sharedInstance.purchasePackageWith(this, inApp, { error, userCancelled ->
            if (!userCancelled) {
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            }
        }) { purchase: Purchase, purchaserInfo: PurchaserInfo ->
            purchaserInfo.entitlements["premium"]?.run {
                // Inside run the receiver is the entitlement, so isActive here is the
                // entitlement's own flag, not the activity field.
                if (isActive) handlePurchase(purchase)
            }

        }
    }

    /**
     * Product details are found only for the "week_trial" sku. Other skus leave the currency empty
     * and the price at 0 micros. The Analytics event carries only the purchase's string form in
     * fb_content.
     */
    private fun handlePurchase(purchase: Purchase?) {

        val bundle = Bundle()
        bundle.putString("fb_content", purchase.toString())

        var productDetails: SkuDetails? = null
        when (purchase?.sku) {
            "week_trial" -> {
                productDetails = weekProductDetails?.product
            }
        }
        val sku = productDetails?.sku ?: ""
        val currency = productDetails?.priceCurrencyCode ?: ""
        // Integer division of micros, so a price of 4,990,000 micros gives 4.
        val financialValue = (productDetails?.priceAmountMicros ?: 0) / 1000000
        val purchaseCode = productDetails?.sku ?: ""

        val mapBilling = Bundle()
        mapBilling.putString("item_id", purchase?.orderId)
        mapBilling.putString("purchaseToken", purchase?.purchaseToken)
        mapBilling.putString("originalJson", purchase?.originalJson)
        mapBilling.putString("sku", purchase?.sku)
        mapBilling.putString("CURRENCY", currency)
        mapBilling.putString("CONTENT_TYPE", purchaseCode)
        mapBilling.putString("purchaseTime", purchase?.purchaseTime.toString())
        googleAnal.logEvent("BUY_SUBSCRIPTIONS", bundle)

        purchase?.let { sendAppMetricaPurchaseEvent(it, currency, productDetails?.priceAmountMicros ?: 0L) }

        // Clears the no-VIP flag at once, so isNoVip reads false from the next access on.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)

    }

    /**
     * Reports revenue to AppMetrica with the price in micros, a quantity of 1, and a receipt made
     * from the purchase's original JSON and signature.
     */
    private fun sendAppMetricaPurchaseEvent(purchase: Purchase, currency: String, priceMicros: Long) {
        val receipt = Revenue.Receipt.newBuilder()
                .withData(purchase.originalJson)
                .withSignature(purchase.signature)
                .build()

        val usedCurrency = Currency.getInstance(currency) ?: Currency.getInstance("RUB")
        val revenue = Revenue.newBuilderWithMicros(priceMicros, usedCurrency)
                .withProductID(purchase.sku)
                .withQuantity(1)
                .withReceipt(receipt)
                .withPayload("{\"source\":\"Google Play\"}")
                .build()
        YandexMetrica.reportRevenue(revenue)
    }

    private fun initMainUI() {
        initButtons()
    }

    /**
     * Uses the connection id saved by the last executeVPN. STOP reads nothing from args, so the
     * array is empty.
     */
    private fun handleDisconnectinoActions() {
        val uuid = SharedSettings.getString("key_id_connection")
        val args = JSONArray()
        executeAsync(uuid, OutlinesPlugin.StatusAction.STOP.value, args)
    }

    /**
     * Sets CONNECTING first so further taps are ignored while the requests run. Any network error
     * puts the status and the UI back to disconnected.
     */
    @SuppressLint("CheckResult")
    private fun loadUsersCountry() {
        statusConnection = ConnectingStatus.CONNECTING

        request()
            .country
            ?.subscribeBy(
                onError = {
                    Toast.makeText(this, it.message, LENGTH_SHORT).show()
                    it.printStackTrace()
                    statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                    this.showConnectActions(false)
                },
                onSuccess = {
                    // the body can be read only once
                    val country = it.string()
                    myCountry = country
                    loadServers(country)
                }
            )
    }

    /**
     * For CONNECTING, the network lookup starts at once, but the connected UI waits at least 2 s
     * through the animation flag. For DISCONNECTING, the timer and end button are hidden right
     * away and STOP is sent after 2 s.
     */
    private fun showConnectionActions(type: ConnectionProcessType) {
        connectedTextViewConnected.visibility = View.GONE
        connectedTextView.visibility = View.VISIBLE
        startConnectionLoadingAnimation(type)
        startTextAnimation(type)
        when (type) {
            ConnectionProcessType.CONNECTING -> {
                loadUsersCountry()
                Handler()
                    .postDelayed(
                        {
                            flagStartConnectionAnimationFinished = true
                            if (flagStartConnectionFinished)
                                showConnectUI(true)
                        },
                        2000
                    )
            }
            ConnectionProcessType.DISCONNECTING -> {
                connectedTime.visibility = View.GONE
                endConnection.visibility = View.GONE
                Handler()
                    .postDelayed(
                        {
                            handleDisconnectinoActions()
                        },
                        2000
                    )
            }
        }
    }

    /**
     * Chooses the server. A "cn" user gets the first "cn" server. Anyone else gets the server
     * picked on the selection screen if one was picked, otherwise the ping task's choice.
     */
    @SuppressLint("CheckResult")
    private fun loadServers(country: String) {
        request()
            .basicServer
            ?.subscribeBy(
                onError = {
                    it.printStackTrace()
                    statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                    this.showConnectActions(false)
                },
                onSuccess = {
                    if (it.servers.isNotEmpty()) {
                        when (country) {
                            "cn" -> {
                                val cnServers = it.servers.filter { it.countryCode == "cn" }
                                if (cnServers.isNotEmpty())
                                    tryToConnect(cnServers[0])
                            }
                            else -> {
                                if (serverEntity == null)
                                    CheckPingAsyncTask().execute(it.servers)
                                else
                                    serverEntity?.also { tryToConnect(it) }
                            }
                        }
                    }
                }
            )
    }

    /**
     * A disconnect updates the UI immediately. A connect only marks the start as finished and
     * waits for the animation flag if the 2 s delay has not passed yet.
     */
    private fun showConnectActions(connect: Boolean) {
        if (!connect) {
            showConnectUI(connect)
        } else {
            flagStartConnectionFinished = true
            if (flagStartConnectionAnimationFinished)
                showConnectUI(connect)
        }
    }

    /**
     * Clears both rendezvous flags, sets isActive and restarts the one-second timer. On disconnect
     * the counter and its text are reset. A connect by a no-VIP user queues the main interstitial.
     */
    private fun showConnectUI(connect: Boolean) {
        flagStartConnectionFinished = false
        flagStartConnectionAnimationFinished = false
        isActive = connect
        startConnectionTimer()

        if (!connect) {
            connectionTime = 0
            connectedTime.text = getString(R.string.default_connection_time)
        }

        stopConnectingTextAnimation()
        connectedTextViewConnected.visibility = if (connect) View.VISIBLE else View.GONE
        connectedTextView.visibility = if (!connect) View.VISIBLE else View.GONE
        if (!connect) connectedTextView.text = getString(R.string.disconnected)
        startConnectionAnimation.visibility = View.GONE
        startConnectionAnimation.pause()
        startConnection.visibility = if (!connect) View.VISIBLE else View.GONE
        connectedTime.visibility = if (connect) View.VISIBLE else View.GONE
        endConnection.visibility = if (connect) View.VISIBLE else View.GONE

        if(connect && isNoVip) {
            isNeedMainAdShown = true
            showMainAd()
        }
    }

    /**
     * Hides the start button and plays the GIF that matches the direction. showConnectUI later
     * hides and pauses it.
     */
    private fun startConnectionLoadingAnimation(type: ConnectionProcessType) {
        startConnection.visibility = View.GONE
        val animationId = when (type) {
            ConnectionProcessType.CONNECTING -> R.drawable.start_connection_animation
            ConnectionProcessType.DISCONNECTING -> R.drawable.start_disconnection_animation
        }
        startConnectionAnimation.setGifResource(animationId)
        startConnectionAnimation.visibility = View.VISIBLE
        startConnectionAnimation.play()
    }

    /**
     * The dots are an AnimationDrawable background started here. stopConnectingTextAnimation only
     * hides the view.
     */
    private fun startTextAnimation(type: ConnectionProcessType) {
        connectedTextViewDots.visibility = View.VISIBLE
        connectedTextViewDots?.background = getDrawable(R.drawable.start_connection_text_animation)
        (connectedTextViewDots.background as? AnimationDrawable)?.start()

        connectedTextView!!.text = when (type) {
            ConnectionProcessType.CONNECTING -> getString(R.string.connecting)
            ConnectionProcessType.DISCONNECTING -> getString(R.string.disconnecting)
        }
    }

    private fun stopConnectingTextAnimation() {
        connectedTextViewDots.visibility = View.GONE
    }

    private fun showSelectedServer(server: ServerEntity) {
        val textView = findViewById<TextView>(R.id.countryServerIndicator)
        // The title is split at its first space. The part after it, up to any later "____", is
        // treated as the country name and turned into a code. A title without a space is taken
        // whole.
        val titleArr = server.title.replaceFirst(" ", "____").split("____")
        // For the title "1 United States", replaceFirst gives "1____United States". split gives
        // ["1", "United States"], and getOrElse(1) passes "United States" to getCodeByCountryName.
        serverCodeCountry = getCodeByCountryName(titleArr.getOrElse(1) { titleArr[0] })
        textView.text = serverCodeCountry
    }

    /**
     * Each call starts a new thread, so service calls never block the UI. Results reach the UI
     * through sendPluginResult, which moves back to the main thread. For connection-instance
     * actions, an exception produces an ERROR result with UNEXPECTED. For other actions it is only
     * logged.
     */
    private fun executeAsync(
            connectionId: String?,
            action: String,
            args: JSONArray
    ) {
        Thread(
                Runnable {
                    try {
                        if (OutlinesPlugin.StatusAction.START.`is`(action)) {
                            startReqConnectionId = connectionId
                            // Index 0 of args is skipped. executeVPN puts the config at index 1.
                            startReqConfig = args.getJSONObject(1)
                            prepareAndRunVpnConnection()
                        } else if (OutlinesPlugin.StatusAction.STOP.`is`(action)) {
                            stopBoxVpnConnection(connectionId)
                        } else if (OutlinesPlugin.StatusAction.IS_REACHABLE.`is`(action)) {
                            // Expects the host at index 1 and the port at index 2 of args.
                            val serverIsReachable: Boolean = ShadowsocksConnectivityHelper.isServerReachable(
                                    args.getString(1), args.getInt(2)
                            )
                            val result = PluginResults(PluginResults.StatusCodes.OK, serverIsReachable)
                            sendPluginResult(connectionId, action, result)
                        } else if (OutlinesPlugin.StatusAction.IS_RUNNING.`is`(action)) {
                            val result = PluginResults(
                                    PluginResults.StatusCodes.OK,
                                    isBoxVPNConnectionActive(connectionId)
                            )
                            sendPluginResult(connectionId, action, result)
                        } else if (OutlinesPlugin.StatusAction.INIT_ERROR_REPORTING.`is`(action)) {
                            val apiKey: String = args.getString(0)
                            MyLogHandler.initErrorReport(this.baseContext, apiKey)
                            LOGGER.fine("SUCCESS")
                        } else if (OutlinesPlugin.StatusAction.REPORT_EVENTS.`is`(action)) {
                            val uuid = args.getString(0)
                            MyLogHandler.sendLogs(uuid)
                            LOGGER.fine("SUCCESS")
                        } else {
                            LOGGER.severe(
                                    String.format(Locale.ROOT, "Unexpected asynchronous action %s", action)
                            )
                        }
                    } catch (e: Exception) {
                        LOGGER.log(Level.SEVERE, "Unexpected error while executing action.", e)
                        if (isConnectionInstanceAction(action)) {
                            val result = PluginResults(
                                    PluginResults.StatusCodes.ERROR, OutlinesPlugin.ErrorCode.UNEXPECTED.value
                            )
                            sendPluginResult(connectionId, action, result)
                        } else {
                            LOGGER.fine("ERRRRRRRROR!")
                        }
                    }
                }
        )
                .start()
    }

    /**
     * Request 5 is a server picked on the selection screen: it is stored, the app reconnects to
     * it, and no-VIP users then see the subscription screen. Request 100 is the VPN consent
     * result: approval retries the start with the saved id and config, and refusal reports
     * VPN_PERMISSION_NOT_GRANTED.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            5 -> {
                if (resultCode == RESULT_OK) {
                    serverEntity = data?.getSerializableExtra("extra_server") as ServerEntity
                    reconnectOnceMore()
                    if (isNoVip)
                        startActivity(ActivitySubscribe.newIntent(this))
                }
            }
            100 -> {
                if (resultCode == RESULT_OK) {
                    try {
                        startBoxVpnConnection()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    LOGGER.severe("Failed to prepare VPN.")
                    val result = PluginResults(
                            PluginResults.StatusCodes.ERROR, OutlinesPlugin.ErrorCode.VPN_PERMISSION_NOT_GRANTED.value
                    )
                    sendPluginResult(startReqConnectionId, OutlinesPlugin.StatusAction.START.value, result)
                }
            }
            else -> LOGGER.warning("Received non-requested activity result.")
        }
    }

    /**
     * When connected, this disconnects first, then 3 s later forces the status to disconnected and
     * connects again, so the new serverEntity is used. When disconnected, it connects straight
     * away. In any other state it does nothing.
     */
    private fun reconnectOnceMore() {
        if(statusConnection == ConnectingStatus.STATUS_CONNECTED) {
            handleConnectionActions()
            handler.postDelayed({
                statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                handleConnectionActions()
            }, 3000L)
        } else if(statusConnection == ConnectingStatus.STATUS_DISCONNECTED) {
            handleConnectionActions()
        }
    }

    /**
     * VpnService.prepare returns null when permission is already held. Otherwise its consent
     * intent is launched with request code 100, and false stops the current start until
     * onActivityResult.
     */
    @Throws(ActivityNotFoundException::class)
    private fun prepareVpnService(): Boolean {
        LOGGER.fine("Preparing VPN.")
        val prepare = VpnService.prepare(this.baseContext)
        if (prepare != null) {
            LOGGER.info("prepare VPN with activity")
            startActivityForResult(prepare, 100)
            return false
        }
        return true
    }

    /**
     * Set from the selection screen's result. Once set, every later non-"cn" connect uses it and
     * skips the ping search.
     */
    private var serverEntity: ServerEntity? = null



    /**
     * Turns service broadcasts into PluginResults. A missing error code counts as UNEXPECTED, and
     * a status change without a valid payload is logged and dropped. The result goes to
     * sendPluginResult under the broadcast's action.
     */
    private inner class VpnBoxBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val connectionId = intent.getStringExtra(OutlinesPlugin.IntentExtra.CONNECTION_ID.value)
            val errorCode =
                    intent.getIntExtra(
                            OutlinesPlugin.IntentExtra.ERROR_CODE.value,
                            OutlinesPlugin.ErrorCode.UNEXPECTED.value
                    )
            LOGGER.fine(String.format(Locale.ROOT, "Service broadcast: %s, %s, %d", action, connectionId, errorCode))
            val result: PluginResults =
                    if (errorCode == OutlinesPlugin.ErrorCode.NO_ERROR.value) {
                        if (OutlinesPlugin.StatusAction.ON_STATUS_CHANGE.`is`(action)) {
                            val status: Int =
                                    intent.getIntExtra(
                                            OutlinesPlugin.IntentExtra.PAYLOAD.value,
                                            OutlinesPlugin.ConnectionStatus.INVALID.value
                                    )
                            if (status == OutlinesPlugin.ConnectionStatus.INVALID.value) {
                                LOGGER.warning("Failed to retrieve connection status.")
                                return
                            }
                            PluginResults(PluginResults.StatusCodes.OK, status)
                        } else {
                            PluginResults(PluginResults.StatusCodes.OK)
                        }
                    } else {
                        PluginResults(PluginResults.StatusCodes.ERROR, errorCode)
                    }
            sendPluginResult(connectionId, action ?: "", result)
        }
    }

    /**
     * May run on the worker thread or, after the permission result, on the main thread. That is
     * why every failure path moves back with runOnUiThread before resetting the UI.
     */
    private fun startBoxVpnConnection() {
        LOGGER.info("Starting VPN connection")
        if (vpnBoxService == null) {
            onVpnBoxServiceNotBound(OutlinesPlugin.StatusAction.START, startReqConnectionId)
            return
        }

        try {
            vpnBoxService!!.startConnection(startReqConnectionId, startReqConfig)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            runOnUiThread {
                statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(t)
            runOnUiThread {
                statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            }
        }
    }

    /**
     * An IllegalStateException from the service is only printed, and nothing is reported from
     * here.
     */
    private fun stopBoxVpnConnection(connectionId: String?) {
        LOGGER.info("Stopping VPN connection.")
        if (vpnBoxService == null) {
            onVpnBoxServiceNotBound(OutlinesPlugin.StatusAction.STOP, connectionId)
            return
        }
        try {
            vpnBoxService?.stopConnection(connectionId)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * Answers false when the service is unbound or throws. When unbound it also reports UNEXPECTED
     * under IS_RUNNING, which sendPluginResult ignores because it acts only on START and STOP.
     */
    private fun isBoxVPNConnectionActive(connectionId: String?) =
            if (vpnBoxService == null) {
                onVpnBoxServiceNotBound(OutlinesPlugin.StatusAction.IS_RUNNING, connectionId)
                false
            } else {
                try {
                    vpnBoxService!!.isConnectionActive(connectionId)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    false
                } catch (t: Throwable) {
                    t.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    false
                }
            }

    /**
     * Logs the missing binding and sends an ERROR result with UNEXPECTED for the given action and
     * connection id.
     */
    private fun onVpnBoxServiceNotBound(statusAction: OutlinesPlugin.StatusAction, connectionId: String?) {
        LOGGER.severe("VPN service not bound.")

        val result = PluginResults(
                PluginResults.StatusCodes.ERROR, OutlinesPlugin.ErrorCode.UNEXPECTED.value
        )

        sendPluginResult(connectionId, statusAction.value, result)
    }

    /**
     * Decides whether a failed action in executeAsync is reported back through sendPluginResult.
     */
    private fun isConnectionInstanceAction(action: String) = CONNECTION_INSTANCE_ACTIONS.contains(action)

    /**
     * The listener object is created once and reused for bind and unbind, so both calls refer to
     * the same connection.
     */
    private fun initServiceConnectionListener() = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            vpnBoxService = (iBinder as VpnBoxService.LocalBinder).service
            // On binding, the saved connection id decides whether a tunnel from an earlier session
            // is still running, and if so the connected UI is shown. If none is, the stored
            // current server is reset to 0.
            if (isBoxVPNConnectionActive(SharedSettings.getString("key_id_connection"))) {
                statusConnection = ConnectingStatus.STATUS_CONNECTED
                showConnectUI(true)
            } else
                SharedSettings.setInt(
                        "key_current_server", 0
                )
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnBoxService = null
        }
    }

    /**
     * The premium popup is never shown to users whose paywall type is ALERT, and only no-VIP users
     * see it.
     */
    private fun showVIPDialog() {
        if (savedPaywallType != ActivitySplashWithAnimation.KeyPaywallType.ALERT && isNoVip) showPremiumDialog()
    }

    /**
     * Each call inflates a new premium popup. Start opens the subscription screen and dismisses
     * it, and cancel only dismisses it.
     */
    private fun showPremiumDialog() {
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        LayoutInflater.from(this).inflate(R.layout.premium_popup, null).apply {
            builder.setView(this)

            val start = findViewById<ImageView>(R.id.start)
            val cancel = findViewById<ImageView>(R.id.cancel)

            val dialog = builder.create()

            start.setOnClickListener {
                startActivity(ActivitySubscribe.newIntent(this@ActivityConnectedSuccessfully))
                dialog.dismiss()
            }
            cancel.setOnClickListener { dialog.dismiss() }

            if (!isFinishing)
                dialog.show()
        }
    }

    /**
     * Logs the encoded message, then handles START and STOP on the UI thread. Every other action
     * is only logged.
     */
    fun sendPluginResult(
            connectionId: String?,
            action: String,
            result: PluginResults
    ) {
        val message = result.encodedMessage
        Log.d(OutlinesPlugin::class.java.name, message + " " + result.statusCode)
        runOnUiThread(Runnable {
            // A START result does not mean the tunnel is up, so the service is queried directly.
            // On success all retry state is reset. A denied VPN permission ends the attempt. On
            // any other failure the next address is tried through executeVPN, and that loop ends
            // only when executeVPN runs out of backups.
            if (action == OutlinesPlugin.StatusAction.START.value) {
                if (isBoxVPNConnectionActive(connectionId)) {
                    mainServerIpNotWork = false
                    selectedServer = null
                    selectedServerBackupNumber = 0
                    statusConnection = ConnectingStatus.STATUS_CONNECTED
                    showConnectActions(true)
                } else if (result.encodedMessage == OutlinesPlugin.ErrorCode.VPN_PERMISSION_NOT_GRANTED.value.toString()) {
                    statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                    showConnectActions(false)
                } else {
                    mainServerIpNotWork = true
                    selectedServer?.also { executeVPN(it) }
                }
            } else if (action == OutlinesPlugin.StatusAction.STOP.value) {
                // Clearing the saved id means that after the next bind, the tunnel check in
                // onServiceConnected looks up an empty id.
                SharedSettings.setString("key_id_connection", "")

                SharedSettings.setInt("key_current_server", 0)
                statusConnection = ConnectingStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            }
        })

    }

    /**
     * The billing client is used only as a trigger: a successful setup runs checkPurchases(true),
     * and purchase updates run checkPurchases again.
     */
    private fun initPurchases() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("ActivityConnectedTAG", "The billing client is ready. You can query purchases here.")
                    checkPurchases(true)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("ActivityConnectedTAG", "Try to restart the connection on the next request to Google Play by calling the startConnection() method.")
            }
        })
    }

    /**
     * Only a successful update that carries purchases causes a new entitlement check.
     * Cancellations and other codes are logged.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            Log.d("ActivityConnectedTAG", "purchasesUpdatedListener: purchase: $purchases")
            checkPurchases()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d("ActivityConnectedTAG", "Handle an error caused by a user cancelling the purchase flow.")
        } else {
            // Handle any other error codes.
            Log.d("ActivityConnectedTAG", "Handle any other error codes: ${billingResult.responseCode}")
        }
    }

    /**
     * Runs the entitlement check in its non-start mode, so canShowAdvertisingVideo is not polled.
     */
    private fun checkPurchases() {
        checkPurchases(false)
    }

    /**
     * Reads the "premium" entitlement. Active means ads off, and a pending hold shows the restored
     * dialog once. Inactive but renewing, or with a billing issue, means ads on and the on-hold
     * dialog shown once until the flags reset. Otherwise, or with no entitlement, ads go on and
     * both hold flags are cleared. Errors are ignored.
     */
    fun checkPurchases(isStartActivity: Boolean){
        Log.d("ActivityConnectedTAG", "checkPurchases")
        Purchases.sharedInstance.getPurchaserInfoWith({ }) { purchaserInfo: PurchaserInfo ->
            val entitlementInfo = purchaserInfo.entitlements.all["premium"]
            entitlementInfo?.also {
                if(entitlementInfo.isActive){
                    disableAdvert()
                    if(SharedSettings.getTryBoolean("IS_PREMIUM_HOLD_PREFERECES_KEY")) {
                        showOnHoldRestoredDialog()
                        SharedSettings.setBoolean("IS_PREMIUM_HOLD_PREFERECES_KEY", false)
                        SharedSettings.setBoolean("IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY", false)
                    }
                } else if( (!entitlementInfo.willRenew && entitlementInfo.billingIssueDetectedAt != null) || entitlementInfo.willRenew) {
                    enabledAdvert(isStartActivity)
                    if(!SharedSettings.getTryBoolean("IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY")) {
                        SharedSettings.setBoolean("IS_PREMIUM_HOLD_PREFERECES_KEY", true)
                        SharedSettings.setBoolean("IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY", true)
                        showOnHoldDialog()
                    }
                }else{
                    enabledAdvert(isStartActivity)
                    SharedSettings.setBoolean("IS_PREMIUM_HOLD_PREFERECES_KEY", false)
                    SharedSettings.setBoolean("IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY", false)
                }
            }?:run {
                enabledAdvert(isStartActivity)
                SharedSettings.setBoolean("IS_PREMIUM_HOLD_PREFERECES_KEY", false)
                SharedSettings.setBoolean("IS_PREMIUM_HOLD_SHOWED_PREFERECES_KEY", false)
            }
        }
    }

    /**
     * Clears the no-VIP flag, hides the banner and refreshes the trial views. Interstitials
     * already created are not touched.
     */
    private fun disableAdvert(){
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        adsBanner.visibility = View.GONE
        initTrialButton()
    }

    /**
     * The start-time check from billing setup also begins the canShowAdvertisingVideo polling.
     */
    fun enabledAdvert(isStartActivity: Boolean){
        enabledAdvert()
        if (isStartActivity) {
            canShowAdvertisingVideo()
        }
    }

    private fun enabledAdvert(){
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", true)
        initTrialButton()
    }

    /**
     * Re-posts itself every 500 ms while the app has started at most once or the user is not
     * no-VIP. Since countCanShow is never reset, the activity makes at most 20 calls in total.
     */
    private fun canShowAdvertisingVideo() {
        countCanShow++
        if ((SharedSettings.getInt("KEY_COUNT_START_APP_TAG") <= 1 || !isNoVip) && countCanShow < 20) {
            handler.postDelayed({ canShowAdvertisingVideo() }, 500)
        }
    }

    /**
     * Tapping star n lights stars 2 to n and turns the rest off. The first star's own image is
     * never changed. Rate opens the store app's page for this package, falls back to the web page
     * when no app handles it, then closes the dialog.
     */
    private fun showRateUsDialog() {
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        LayoutInflater.from(this).inflate(R.layout.rate_popup, null).apply {
            builder.setView(this)

            val star1 = findViewById<ImageView>(R.id.star_1)
            val star2 = findViewById<ImageView>(R.id.star_2)
            val star3 = findViewById<ImageView>(R.id.star_3)
            val star4 = findViewById<ImageView>(R.id.star_4)
            val star5 = findViewById<ImageView>(R.id.star_5)
            val rate = findViewById<ImageView>(R.id.rate)
            val cancel = findViewById<ImageView>(R.id.cancel)

            star1.setOnClickListener {
                star2.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star3.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star4.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star5.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
            }

            star2.setOnClickListener {
                star2.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star3.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star4.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star5.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
            }
            star3.setOnClickListener {
                star2.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star3.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star4.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
                star5.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
            }
            star4.setOnClickListener {
                star2.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star3.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star4.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star5.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_off)
            }
            star5.setOnClickListener {
                star2.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star3.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star4.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
                star5.background = this@ActivityConnectedSuccessfully.getDrawable(R.drawable.ic_star_on)
            }

            val dialog = builder.create()

            rate.setOnClickListener {
                val packageName = packageName
                try {
                    startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                    )
                }
                dialog.dismiss()
            }
            cancel.setOnClickListener { dialog.dismiss() }

            if (!isFinishing)
                dialog.show()
        }
    }

    /**
     * Replaces any on-hold dialog already showing. Fix opens the store's subscription settings.
     */
    private fun showOnHoldDialog(){
        if(dialogOnHold?.isShowing == true)
            dialogOnHold?.dismiss()

        dialogOnHold = AlertDialog.Builder(this).setMessage("There is a problem with your subscription.\n\nClick \"Fix\" to go to the Google Play subscription settings to fix your payment method.")
                .setPositiveButton("Fix") { dialog, id ->
                    openPlaystoreAccount()
                    dialog.dismiss()
                }
                .setNegativeButton("Hide") { dialog, _ -> dialog.dismiss() }
                .create()

        if(!isFinishing)
            dialogOnHold?.show()
    }

    /**
     * If no activity can handle the view intent, a toast is shown instead.
     */
    private fun openPlaystoreAccount(){
        try {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")
                    )
            )
        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(this, "Cant open the browser", LENGTH_SHORT).show()
            anfe.printStackTrace()
        }
    }

    /**
     * Works like showOnHoldDialog but has only a Hide button.
     */
    private fun showOnHoldRestoredDialog() {
        if (dialogOnHoldRestored?.isShowing == true)
           dialogOnHoldRestored?.dismiss()
        dialogOnHoldRestored = AlertDialog.Builder(this).setMessage("Your form of payment was updated, and your subscription has been recovered.")
                .setPositiveButton("Hide") { dialog, _ -> dialog.dismiss() }
                .create()

        if(!isFinishing)
            dialogOnHoldRestored?.show()
    }

    /**
     * Lets other screens start this activity without naming its class in their own intents.
     */
    companion object {
        fun newIntent(context: Context) = Intent(context, ActivityConnectedSuccessfully::class.java)
    }
}
