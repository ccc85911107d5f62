/*
 * Shows an animated splash screen, then after a short timer counts the launch and picks the next
 * screen, including which paywall, if any, the user sees. The choice is stored under
 * KEY_PAYWALL_TYPE, and checkPaywallAndRun maps the stored value to a call of runApp. When nothing
 * is stored, it walks a chain of sources in order: the Play install referrer, Firebase dynamic
 * links, Facebook deferred app links and then Firebase Remote Config. Each source either saves a
 * choice and re-enters checkPaywallAndRun, or hands off to the next source; postponeConfig calls
 * runApp directly instead. runApp starts the chosen activity and finishes this one.
 */
package box.vpn.proxy.master.free.ui.activity

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.model.InstallReferrer
import box.vpn.proxy.master.free.ui.activity.hints.ActivityHinting
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bumptech.glide.Glide
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Timer
import kotlin.concurrent.schedule

class ActivitySplashWithAnimation : AppCompatActivity() {
    companion object {
        /**
         * While this flag reads true, runApp sends the launch to hints or the connected screen and
         * clears the flag, so that branch runs once each time the flag is set.
         */
        const val KEY_IS_FIRST_RUN = "key_first_run"
        /**
         * Holds the name of a KeyPaywallType; a missing or unrecognised value makes
         * checkPaywallAndRun start the detection chain.
         */
        const val KEY_PAYWALL_TYPE = "key_paywall_type"
    }
    private val delay = 3000L

    private lateinit var referrerClient: InstallReferrerClient

    /**
     * The POSTPONE_CONFIG values mark a Remote Config fetch that failed with a network-type error;
     * they make the next launch retry checkRemoteConfig with the same grey choice.
     */
    enum class KeyPaywallType {
        GREY, WHITE, ALERT, SKIP, POSTPONE_CONFIG_GREY, POSTPONE_CONFIG_WHITE
    }

    /**
     * Read from storage on every access, so it reflects any change to the stored preference made
     * since the last read.
     */
    private val noVip: Boolean
        get() {
            return SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        StatusBar.setStatusBarBackground(this)

        // Поиск изображения анимации сплеш скрина и проигрывание анимации
        val splashAnimation = findViewById<ImageView>(box.vpn.proxy.R.id.splashAnimation)
        splashAnimation.visibility = View.VISIBLE
        // The drawable is assigned before the next line reads it; if it is not a frame animation,
        // the as? cast gives null and no animation starts.
        findViewById<ImageView?>(box.vpn.proxy.R.id.splashAnimation)?.background = ContextCompat.getDrawable(this, R.drawable.splash_anim)
        val frameAnimation: AnimationDrawable? = splashAnimation.background as? AnimationDrawable
        frameAnimation?.start()
        // Установка изображения заднего фона
        val imageBg = findViewById<ImageView>(box.vpn.proxy.R.id.imageBg)
        Glide.with(this).load(R.drawable.bg).into(imageBg)
        // Инициализация рекламного SDK
        MobileAds.initialize(this, OnInitializationCompleteListener {})

        // Таймер заставки
        Thread {
            // Fires once after 1.5 s; the task cancels the timer so its thread can end, and it
            // moves the work to the UI thread because both calls touch the activity.
            val myTimer = Timer("SettingUp", false)
            myTimer.schedule(1500L) {
                myTimer.cancel()
                runOnUiThread {
                    initCountStartApp()
                    checkPaywallAndRun()
                }
            }
        }.start()
    }

    /**
     * The order of checks matters: alert wins, then a pending first run, then the alternating
     * paywall. skipPreroles only chooses between the connected screen and hints on a first run,
     * and grey picks Start2Activity over ActivityMain.
     */
    private fun runApp(skipPreroles: Boolean, postpone: Boolean? = null, grey: Boolean? = null, alert: Boolean? = null) {
        val nextClass: Class<*>
        if (alert == true) {
            nextClass = ActivityConnectedSuccessfully::class.java
        } else if (SharedSettings.getBoolean(KEY_IS_FIRST_RUN) && skipPreroles) {
            SharedSettings.setBoolean(KEY_IS_FIRST_RUN, false)
            nextClass = ActivityConnectedSuccessfully::class.java
        } else if (SharedSettings.getBoolean(KEY_IS_FIRST_RUN)) {
            SharedSettings.setBoolean(KEY_IS_FIRST_RUN, false)
            nextClass = ActivityHinting::class.java
        } else {
            val isNotFirst = SharedSettings.getBoolean("IS_NOT_FIRST_START_KEY")
            // The flag flips on every non-first launch. For example, with noVip true and the flag
            // false, it becomes true and a paywall screen opens; on the next launch it becomes
            // false and ActivityConnectedSuccessfully opens. A paywall therefore shows on every
            // other launch.
            SharedSettings.setBoolean("IS_NOT_FIRST_START_KEY", !isNotFirst)
            nextClass = if (noVip && !isNotFirst && postpone != true) {
                if (grey == true) {
                    Start2Activity::class.java
                } else {
                    ActivityMain::class.java
                }
            } else {
                ActivityConnectedSuccessfully::class.java
            }
        }
        startActivity(Intent(this, nextClass))
        finish()
    }

    // Запуск нужно сейчас оказа или нужно проверить состояние платежной стены
    internal fun checkPaywallAndRun() {
        runOnUiThread {
            // A null or unknown stored string maps to null, which starts detection. The other
            // branches end in runApp, or in checkRemoteConfig, whose listeners lead to runApp.
            when (SharedSettings.getString(KEY_PAYWALL_TYPE).toEnum<KeyPaywallType>()) {
                KeyPaywallType.GREY -> {
                    runApp(false, grey = true)
                }
                KeyPaywallType.WHITE -> {
                    runApp(false, grey = false)
                }
                KeyPaywallType.ALERT -> {
                    runApp(true, alert = true)
                }
                KeyPaywallType.SKIP -> {
                    runApp(true)
                }
                KeyPaywallType.POSTPONE_CONFIG_GREY -> {
                    checkRemoteConfig(true)
                }
                KeyPaywallType.POSTPONE_CONFIG_WHITE -> {
                    checkRemoteConfig(false)
                }
                null -> {
                    checkInstallReferrer()
                }
            }
        }
    }

    /**
     * showGrey, showWhite, skipPaywalls and alertVip save the choice first, so later launches skip
     * detection, and then re-enter checkPaywallAndRun to act on it.
     */
    private fun showGrey() {
        SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.GREY.name)
        checkPaywallAndRun()
    }

    private fun showWhite() {
        SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.WHITE.name)
        checkPaywallAndRun()
    }

    private fun skipPaywalls() {
        SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.SKIP.name)
        checkPaywallAndRun()
    }

    private fun alertVip() {
        SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.ALERT.name)
        checkPaywallAndRun()
    }

    private fun postponeConfig(isGrey: Boolean) {
        if (isGrey) {
            SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.POSTPONE_CONFIG_GREY.name)
        } else {
            SharedSettings.setString(KEY_PAYWALL_TYPE, KeyPaywallType.POSTPONE_CONFIG_WHITE.name)
        }
        // Opens the app now with postpone set, so runApp shows no paywall on this launch, while
        // the stored POSTPONE value makes the next launch retry Remote Config.
        runApp(true, postpone = true)
    }

    private fun checkFacebookDeeplinks() {
        AppLinkData.fetchDeferredAppLinkData(this, object : AppLinkData.CompletionHandler {
            override fun onDeferredAppLinkDataFetched(data: AppLinkData?) {
                val link = data?.targetUri?.toString()
                val parsedLink = link
                    ?.split("boxvpn://paywall=")
                if (link == null || !link.startsWith("boxvpn://paywall=") || parsedLink == null || parsedLink.size != 2 || parsedLink.first() != "") {
                    checkRemoteConfig(false)
                    return
                }
                when (parsedLink.last()) {
                    "start2vip" -> {
                        showGrey()
                    }
                    "alertvip" -> {
                        alertVip()
                    }
                    else -> {
                        checkRemoteConfig(false)
                    }
                }
            }
        })
    }

    private fun checkInstallReferrer() {
        referrerClient = InstallReferrerClient
            .newBuilder(this)
            .build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        val response = referrerClient.installReferrer
                        val referrer = InstallReferrer(response)
                        // Only a referrer with source google and medium cpc lets the grey paywall
                        // be considered; any other referrer moves on to Firebase dynamic links.
                        if (referrer.installReferrerSource == "google" && referrer.installReferrerMedium == "cpc") {
                            checkRemoteConfig(true)
                        } else {
                            checkFirebaseDeeplinks()
                        }
                        // Closed only after installReferrer has been read, because the details
                        // come from the live connection.
                        referrerClient.endConnection()
                    }
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        referrerClient.endConnection()
                        checkFirebaseDeeplinks()
                        FirebaseCrashlytics.getInstance().log("install referrer FEATURE_NOT_SUPPORTED")
                    }
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        referrerClient.endConnection()
                        checkFirebaseDeeplinks()
                        FirebaseCrashlytics.getInstance().log("install referrer SERVICE_UNAVAILABLE")
                    }
                    InstallReferrerResponse.DEVELOPER_ERROR -> {
                        referrerClient.endConnection()
                        checkFirebaseDeeplinks()
                        FirebaseCrashlytics.getInstance().log("install referrer DEVELOPER_ERROR")
                    }
                }
            }
            // If the service drops before setup finishes, the deep links are checked as on the
            // other failures.
            override fun onInstallReferrerServiceDisconnected() {
                referrerClient.endConnection()
                checkFirebaseDeeplinks()
            }
        })
    }

    private fun checkFirebaseDeeplinks() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                val deepLink = pendingDynamicLinkData?.link
                if (deepLink == null) {
                    checkFacebookDeeplinks()
                    return@addOnSuccessListener
                }
                // The last path segment selects the paywall; any other segment, or none, moves on
                // to the Facebook check.
                when (deepLink.lastPathSegment) {
                    "start2vip" -> {
                        showGrey()
                    }
                    "alertvip" -> {
                        alertVip()
                    }
                    else -> {
                        checkFacebookDeeplinks()
                    }
                }
            }.addOnFailureListener(this) { e ->
                checkFacebookDeeplinks()
                // A failed lookup still continues to the Facebook check, so detection always
                // proceeds to the next source.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
    }

    private fun checkRemoteConfig(isGrey: Boolean) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Acts only on success; failures are left to failureListener on the same task. With isGrey
        // and paywall_grey_enabled both true, grey is chosen; otherwise paywall_white_enabled
        // picks white or skip. For example, with isGrey false and the white flag true, showWhite
        // runs.
        val listener: (Task<Boolean>) -> Unit = { task ->
            if (task.isSuccessful) {
                val paywallGreyEnabled = remoteConfig.getBoolean("paywall_grey_enabled")
                if (isGrey && paywallGreyEnabled) {
                    showGrey()
                } else {
                    val paywallWhiteEnabled = remoteConfig.getBoolean("paywall_white_enabled")
                    if (paywallWhiteEnabled) {
                        showWhite()
                    } else {
                        skipPaywalls()
                    }
                }
            }
        }
        // Network-type failures, judged from the message of the exception's cause, postpone the
        // choice so the next launch retries. Any other error, including one with no cause, stores
        // SKIP for good.
        val failureListener: (Exception) -> Unit = failureListener@{ e ->
            val errorMessage = e.cause?.message
            // Интернет недоступен
            if (errorMessage?.startsWith("Unable to resolve host", true) == true) {
                postponeConfig(isGrey)
                return@failureListener
            }
            if (errorMessage?.startsWith("Firebase Installations Service is unavailable", true) == true) {
                postponeConfig(isGrey)
                return@failureListener
            }
            skipPaywalls()
        }
        // The complete listener is tied to this activity and is dropped when the activity stops;
        // the failure listener is not tied to it.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this, listener)
            .addOnFailureListener(failureListener)
    }

    internal fun initCountStartApp() {
        // The count starts from whatever getInt returns for a missing key and rises by one each
        // time the splash timer fires, before the paywall check runs.
        val countStartApp = SharedSettings.getInt("KEY_COUNT_START_APP_TAG")
        SharedSettings.setInt("KEY_COUNT_START_APP_TAG", countStartApp+1)
    }

    /**
     * Matches names exactly and with case; a null or unknown string returns null where valueOf
     * would throw.
     */
    private inline fun <reified T : Enum<T>> String?.toEnum(): T? {
        return enumValues<T>().firstOrNull { it.name == this }
    }
}
