/*
 * Shows one row per server in a RecyclerView and handles the choice of the current server. Each
 * bind sets the row's title, its free-badge visibility and its check state, wires clicks to
 * checkServer, and queues a ping for the row's IP on the shared PingCheckHelper, keyed by the view
 * holder. In VIP mode a pick checks that row, unchecks the previous one and reports it through
 * clickCallback. Otherwise the row stays unchecked and selectServerOnDeniedVip runs. Because bind
 * reads isVip, setVip only affects rows bound afterwards.
 */
package box.vpn.proxy.master.free.server.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import box.vpn.proxy.master.free.R
import box.vpn.proxy.master.free.model.entities.ServerEntity
import box.vpn.proxy.master.free.ping.PingCheckHelper
import box.vpn.proxy.master.free.ui.customviews.MyCheckBox
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import kotlinx.android.synthetic.main.item_server.view.*

class ServerMainAdapter(
    val clickCallback: ClickCallback,
    val selectServerOnDeniedVip: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var layoutInflater: LayoutInflater? = null
    private val allServersList = ArrayList<ServerEntity>()
    private var mPingCheckHelper: PingCheckHelper<ServerViewHolder>? = null
    private var isVip = false
    internal lateinit var selectedServerCheckBox: MyCheckBox
    // Read once when the adapter is created, so later changes to the saved setting are not seen
    // here.
    private val selectedServer = SharedSettings.getInt("key_current_server")


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The inflater is made from the first parent's context and reused for every later row.
        if (layoutInflater == null)
            layoutInflater = LayoutInflater.from(parent.context)

        val view = layoutInflater?.inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view!!)
    }

    override fun getItemCount(): Int {
        return allServersList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            holder.bind(allServersList[position])
        }
    }

    // Replaces the whole list and redraws every row, so each visible row is bound again and queues
    // its ping again.
    fun setAllServers(allServer: List<ServerEntity>) {
        allServersList.clear()
        allServersList.addAll(allServer)
        notifyDataSetChanged()
    }


    fun setmPingChecker(pingCheckHelper: PingCheckHelper<ServerViewHolder>?) {
        this.mPingCheckHelper = pingCheckHelper
    }

    fun setVip(newVipStatus: Boolean) {
        this.isVip = newVipStatus
    }

    fun checkServer(server: ServerEntity, checkBox: MyCheckBox) {
        if (isVip) {
            uncheckCheckedServer()
            checkBox.checked = true
            selectedServerCheckBox = checkBox
            clickCallback.click(server)
        } else {
            checkBox.checked = false
            selectServerOnDeniedVip.invoke()
        }
    }

    // selectedServerCheckBox is only set once a bound row matches the saved server or a row is
    // picked, so until then this does nothing.
    fun uncheckCheckedServer() {
        if (this::selectedServerCheckBox.isInitialized) selectedServerCheckBox.checked = false
    }

    inner class ServerViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val freeFrame = rootView.findViewById<ImageView>(R.id.free_frame)
        internal val checkBox = rootView.findViewById<MyCheckBox>(R.id.selectOptimalServer)
        private var server: ServerEntity? = null

        fun getServer(): ServerEntity? {
            return server
        }

        fun setServer(server: ServerEntity?) {
            this.server = server
        }

        fun bind(server: ServerEntity) {
            this.server = server
            freeFrame.visibility = if (isVip) View.GONE else View.VISIBLE
            itemView.countryServerIndicator.text = server.title
            // For example, if the saved server id is 3, binding server 3 in VIP mode checks its
            // box, and in either mode makes that box selectedServerCheckBox. The other rows are
            // unchecked only in VIP mode.
            if (isVip) checkBox.checked = selectedServer == server.id
            if (selectedServer == server.id) selectedServerCheckBox = checkBox
            itemView.setOnClickListener { checkServer(server, checkBox) }
            checkBox.setOnClickListener { checkServer(server, checkBox) }
            // The holder is the map key. When a recycled holder is bound to another server, the
            // new IP replaces the old entry, so the old server's pending ping is not delivered to
            // it.
            mPingCheckHelper?.queueThumbnail(this, server.ip)
        }

        fun bindPing(ping: String?) {
            mPingCheckHelper?.queueThumbnail(
                this,
                server?.ip
            )
        }
    }
}
