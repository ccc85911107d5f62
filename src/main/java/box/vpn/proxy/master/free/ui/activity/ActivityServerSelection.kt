/*
 * Shows the VPN server list, free or premium by an intent extra, and hands the chosen server back
 * to the caller as an activity result. onCreate creates the per-row ping helper, builds the
 * recycler around it, loads servers through request() and then wires the click listeners. Picking
 * a row or the optimal switch stores the server in the result, restarts the selected-server ping
 * loop on mHandler and finishes after a short delay. onDestroy stops both ping helpers and drops
 * everything still posted on mHandler.
 */
package box.vpn.proxy.master.free.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.model.entities.ServerEntity
import box.vpn.proxy.master.free.ping.PingCheckHelper
import box.vpn.proxy.master.free.server.adapter.ClickCallback
import box.vpn.proxy.master.free.server.adapter.ServerMainAdapter
import box.vpn.proxy.master.free.ui.customviews.StatusBar
import box.vpn.proxy.master.free.util.hide
import box.vpn.proxy.master.free.util.request
import box.vpn.proxy.master.free.util.show
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_server_selection.*

class ActivityServerSelection : AppCompatActivity() {

    companion object {
        const val SUBSCRIBE_REQUEST_CODE = 10
        const val CLOSE_TAG = "close"

        /**
         * The flag is stored as "extra_not_premium"; initDate reads it with a default of true, so
         * an intent built without it loads the free list.
         */
        fun newIntent(context: Context, notPremium : Boolean): Intent {
            val intent = Intent(context, ActivityServerSelection::class.java)
            intent.putExtra("extra_not_premium", notPremium)
            return intent
        }
    }

    // Pings the currently selected server; initSettingsPing replaces it on every selection, and
    // the polling chain compares itself against this field by reference.
    private var mPingCheckHelper: PingCheckHelper<Activity>? = null

    // Created once in setupPingChecker, which must run before setupRecycler, because setupRecycler
    // passes this field to the adapter and would pass null otherwise.
    private var serversPingCheckHelper: PingCheckHelper<ServerMainAdapter.ServerViewHolder>? = null

    // Shared by the delayed finish, the one-second ping chain and mPingCheckHelper, so the single
    // removeCallbacksAndMessages(null) in onDestroy cancels all of them.
    private var mHandler = Handler()

    // Empty until a server is shown; each ping tick queues whatever value it holds at that moment.
    private var selectedServerUrl = ""

    private var serversList = listOf<ServerEntity>()

    // Read from shared settings on every access, not cached.
    private val noVip: Boolean
        get() = SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_server_selection)
        StatusBar.setStatusBarBackground(this)
        setupPingChecker()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupRecycler()
        show()
        initDate()
        initClickAndServerListeners()
    }

    // Clearing the row queue and removing mHandler callbacks keeps a pending finish or ping tick
    // from running on a destroyed activity.
    override fun onDestroy() {
        super.onDestroy()
        serversPingCheckHelper?.clearRequestQueue()
        serversPingCheckHelper?.quit()
        mHandler.removeCallbacksAndMessages(null)
        mPingCheckHelper?.quit()
    }


    // Keeps the list for the optimal-server path and shows the server whose id matches the saved
    // "key_current_server"; when no id matches, nothing is shown.
    private fun initSelectedServ(loadedServers: List<ServerEntity>) {
        serversList = loadedServers
        val server = loadedServers.find { it.id == (SharedSettings.getInt("key_current_server")) }
        server?.let { showSelectedServ(it) }
    }

    private fun initSettingsPing() {
        mPingCheckHelper?.quit()
        mPingCheckHelper = PingCheckHelper<Activity>(mHandler, 2000L, 2L)
        mPingCheckHelper?.apply {
            setThumbnailDownloadListener(createCheckingPingListener())
            start()
            looper
        }
        // Starts a polling chain bound to this exact instance.
        updatePing(mPingCheckHelper!!)
    }

    private fun initDate() {
        // Missing extra counts as not premium.
        if (intent.getBooleanExtra("extra_not_premium", true)) {

            mAdapterServer.apply {
                setVip(false)
            }

            // On error the loading view is hidden and the list stays empty.
            request().basicServer?.subscribeBy(
                { hide() }) {
                mAdapterServer.setAllServers(it.servers)
                initSelectedServ(it.servers)
                // Runs after the saved server is restored, so the first server becomes the
                // selected ping target and overrides it.
                serversList.firstOrNull()?.let { server -> showSelectedServ(server) }
                // The checked-change listener is cleared before checking the switch so the
                // programmatic change fires no callback; initOptimalServListener then reattaches
                // the click listeners.
                selectOptimalServer.setOnCheckedChangeListener(null)
                selectOptimalServer.isChecked = true
                initOptimalServListener()
                hide()
            }
        } else {
            mAdapterServer.apply {
                setVip(true)
            }
            request().premiumSever?.subscribeBy(
                { hide() }) {
                mAdapterServer.setAllServers(it.servers)
                initSelectedServ(it.servers)
                hide()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an explicit CLOSE_TAG of true from the subscribe screen closes this one; resultCode
        // is not checked.
        if (requestCode == SUBSCRIBE_REQUEST_CODE && data != null) {
            if (data.getBooleanExtra(CLOSE_TAG, false)) finish()
        }
    }

    // The row callback unchecks the optimal switch and returns that server; the trailing lambda
    // opens the subscribe screen with the same request code as the trial button.
    private val mAdapterServer = ServerMainAdapter(object : ClickCallback {
        override fun click(server: ServerEntity) {
            selectOptimalServer.isChecked = false
            prepareCloseData(server)
        }
    }) {
        startActivityForResult(Intent(this, ActivitySubscribe::class.java), SUBSCRIBE_REQUEST_CODE)
    }


    // The result is set at once but finish waits 500 ms on mHandler; a second pick inside that
    // window calls setResult again, so the last pick wins.
    private fun prepareCloseData(server: ServerEntity) {
        val intent = Intent()
        showSelectedServ(server)
        intent.putExtra("extra_server", server)
        setResult(RESULT_OK, intent)
        mHandler.postDelayed({ finish() }, 500)
    }


    private fun showSelectedServ(server: ServerEntity) {
        // Called on every selection, including from initSelectedServ and the optimal-server path,
        // so each selection quits the last PingCheckHelper and starts a fresh one with a new
        // one-second polling chain.
        initSettingsPing()
        selectedServerUrl = server.ip
    }

    private fun updatePing(checkHelper: PingCheckHelper<Activity>) {
        val ONE_SECOND_IN_MILL = TimeUnit.SECONDS.toMillis(1)
        // Reschedules itself every second, so the ping of selectedServerUrl keeps being queued
        // until initSettingsPing replaces the helper or onDestroy removes the callbacks.
        mHandler.postDelayed({
            if (checkHelper !== mPingCheckHelper) return@postDelayed
            checkHelper.queueThumbnail(this@ActivityServerSelection, selectedServerUrl)
            updatePing(checkHelper)
        }, ONE_SECOND_IN_MILL)
    }

    // Forwards each ping result for the selected server to showServerPing.
    private fun createCheckingPingListener(): PingCheckHelper.ThumbnailDownloadListener<Activity> {
        return object : PingCheckHelper.ThumbnailDownloadListener<Activity> {
            override fun onThumbnailDownloaded(
                target: Activity,
                thumbnail: String
            ) {
                showServerPing(thumbnail)
            }
        }
    }

    private fun initClickAndServerListeners() {
        // Toggling here changes only the checked state; the optimal selection itself runs through
        // the click listeners set in initOptimalServListener.
        selectOptimalServerTitle.setOnClickListener { selectOptimalServer.isChecked = !selectOptimalServer.isChecked }
        initOptimalServListener()
        setButtonClose()
    }


    private fun showServerPing(ping: String) {

    }

    private fun setupPingChecker() {
        // Results are delivered to the rows' view holders, which show them through bindPing.
        serversPingCheckHelper = PingCheckHelper(Handler())

        serversPingCheckHelper?.setThumbnailDownloadListener(createPingCheckerListener())
        serversPingCheckHelper?.start()
        serversPingCheckHelper?.looper
    }

    private fun createPingCheckerListener(): PingCheckHelper.ThumbnailDownloadListener<ServerMainAdapter.ServerViewHolder> {
        return object : PingCheckHelper.ThumbnailDownloadListener<ServerMainAdapter.ServerViewHolder> {
            override fun onThumbnailDownloaded(
                target: ServerMainAdapter.ServerViewHolder,
                thumbnail: String
            ) {
                target.bindPing(thumbnail)
            }
        }
    }

    private fun setupRecycler() {
        // The free frame, trial button and accept text are shown only while the no-VIP setting is
        // true.
        free_frame.visibility = if (noVip) View.VISIBLE else View.GONE
        trial.visibility = if (noVip) View.VISIBLE else View.GONE

        trial.setOnClickListener {
            startActivityForResult(Intent(this, ActivitySubscribe::class.java), SUBSCRIBE_REQUEST_CODE)
        }

        accept_text.visibility = if (noVip) View.VISIBLE else View.GONE
        trial.visibility = if (noVip) View.VISIBLE else View.GONE
        free_frame.visibility = if (noVip) View.VISIBLE else View.GONE

        serversView.setHasFixedSize(true)
        serversView.layoutManager = LinearLayoutManager(this)
        serversView.adapter = mAdapterServer
        // Must follow setupPingChecker so the adapter receives a live helper.
        mAdapterServer.setmPingChecker(serversPingCheckHelper)
    }

    // The first loaded server counts as optimal; when serversList is still empty, for example
    // before loading finishes, indexing [0] throws and the warning toast is shown instead.
    private fun showOptimalServ(isOptimal: Boolean) {
        if (isOptimal) {
            try {
                val selectedServer = serversList[0]
                prepareCloseData(selectedServer)
                showSelectedServ(selectedServer)
            } catch (e: Exception) {
                Toast.makeText(this, R.string.empty_servers_warning, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initOptimalServListener() {
        fastest_server_root.setOnClickListener { selectFastestServer() }
        selectOptimalServer.setOnClickListener { selectFastestServer() }
    }

    // The adapter's checked row is cleared first so only the optimal switch appears selected.
    private fun selectFastestServer() {
        mAdapterServer.uncheckCheckedServer()
        selectOptimalServer.isChecked = true
        showOptimalServ(true)
    }


    // Returning true marks up-navigation as handled after running the back action.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Both buttons leave through back, so the caller gets no server unless prepareCloseData
    // already set a result.
    private fun setButtonClose() {
        back_btn.setOnClickListener { onBackPressed() }
        close.setOnClickListener { onBackPressed() }
    }


}
