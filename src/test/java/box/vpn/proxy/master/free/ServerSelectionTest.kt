package box.vpn.proxy.master.free

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import box.vpn.proxy.master.free.model.entities.ServerEntity
import box.vpn.proxy.master.free.ui.activity.ActivityServerSelection
import box.vpn.proxy.master.free.ui.activity.ActivitySubscribe
import box.vpn.proxy.master.free.ui.customviews.MyCheckBox
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import com.revenuecat.purchases.Purchases

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServerSelectionTest {
    /**
     * One listener shared by all four servers; its localPort is read as the server lists are
     * built.
     */
    private val vpnServer = AppHost.listening()
    private val basic = listOf(
        AppHost.server(1, "Free Germany", "de", "127.0.0.1", vpnServer.localPort),
        AppHost.server(2, "Free Italy", "it", "127.0.0.1", vpnServer.localPort)
    )
    private val premium = listOf(
        AppHost.server(3, "Premium Japan", "jp", "127.0.0.1", vpnServer.localPort),
        AppHost.server(4, "Premium Taiwan", "tw", "127.0.0.1", vpnServer.localPort)
    )

    @Before
    fun setUp() = AppHost.reset()

    @After
    fun tearDown() = vpnServer.close()

    /** Taps changeLocation on the main screen and opens what it asked for with request 5. */
    private fun openSelection(main: Activity): Activity {
        main.findViewById<View>(R.id.changeLocation).performClick()
        // The request must carry code 5, and its intent is then started by hand because
        // Robolectric only records started activities.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(5, request.requestCode)
        val selection = AppHost.start(request.intent)
        // The basic list checks the fastest-server box once it has loaded, even when it is empty.
        AppHost.waitFor { rows(selection).childCount > 0 || selection.findViewById<CheckBox>(R.id.selectOptimalServer).isChecked }
        return selection
    }

    private fun rows(selection: Activity) = selection.findViewById<RecyclerView>(R.id.serversView)

    private fun row(selection: Activity, index: Int) = rows(selection).getChildAt(index)

    private fun title(row: View) = row.findViewById<TextView>(R.id.countryServerIndicator).text.toString()

    private fun checkBox(row: View) = row.findViewById<MyCheckBox>(R.id.selectOptimalServer)

    /**
     * Reads the server the screen returned from the result intent's extra_server as a
     * ServerEntity; this fails if no result was set.
     */
    private fun chosen(selection: Activity) =
        shadowOf(selection).resultIntent.getSerializableExtra("extra_server") as ServerEntity

    @Test
    fun freeUserSeesBasicRowsAndATapOpensTheSubscribeScreen() {
        AppHost.serve(*basic.toTypedArray(), premium = premium)
        val selection = openSelection(AppHost.mainScreen())
        // A free user sees only the two basic rows, in the order they were served.
        assertEquals(listOf("Free Germany", "Free Italy"), (0 until rows(selection).childCount).map { title(row(selection, it)) })
        assertEquals(View.VISIBLE, selection.findViewById<View>(R.id.trial).visibility)
        assertEquals(View.VISIBLE, row(selection, 0).findViewById<View>(R.id.free_frame).visibility)

        // For a free user, tapping a row must leave it unchecked and open ActivitySubscribe with
        // SUBSCRIBE_REQUEST_CODE.
        row(selection, 1).performClick()
        assertFalse(checkBox(row(selection, 1)).checked)
        val subscribe = shadowOf(selection).nextStartedActivityForResult
        assertEquals(ActivitySubscribe::class.java.name, subscribe.intent.component!!.className)
        assertEquals(ActivityServerSelection.SUBSCRIBE_REQUEST_CODE, subscribe.requestCode)

        // A subscribe result that carries close=true must finish the selection too.
        shadowOf(selection).receiveResult(subscribe.intent, Activity.RESULT_OK, Intent().putExtra("close", true))
        assertTrue(selection.isFinishing)
    }

    @Test
    fun premiumUsersPickGoesBackAndTheMainScreenConnectsToIt() {
        Purchases.sharedInstance.purchaserInfo = AppHost.premium()
        AppHost.serve(*basic.toTypedArray(), premium = premium)
        val main = AppHost.mainScreen()
        // Current server 3 is set after the main screen opens but before the list does, which
        // makes Premium Japan the checked row.
        SharedSettings.setInt("key_current_server", 3)
        val selection = openSelection(main)
        // A premium user's list starts with the premium rows, so row 0 is Premium Japan.
        assertEquals("Premium Japan", title(row(selection, 0)))
        assertTrue(checkBox(row(selection, 0)).checked)

        // Picking row 1 moves the single check from Japan to Taiwan and sets RESULT_OK with server
        // 4 before the screen finishes.
        row(selection, 1).performClick()
        assertFalse(checkBox(row(selection, 0)).checked)
        assertTrue(checkBox(row(selection, 1)).checked)
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        assertEquals(4, chosen(selection).id)
        AppHost.waitFor { selection.isFinishing }

        // The selection's result intent is handed to the main screen by hand, which must then show
        // connectedTextViewConnected and store server 4 as current.
        shadowOf(main).receiveResult(Intent(main, ActivityServerSelection::class.java), Activity.RESULT_OK, shadowOf(selection).resultIntent)
        AppHost.waitFor { main.findViewById<View>(R.id.connectedTextViewConnected).visibility == View.VISIBLE }
        assertEquals(4, SharedSettings.getInt("key_current_server"))
    }

    @Test
    fun fastestServerRowReturnsTheFirstServer() {
        // Only basic servers are served, with no premium list; the fastest-server row returns the
        // first of them, id 1.
        AppHost.serve(*basic.toTypedArray())
        val selection = openSelection(AppHost.mainScreen())
        selection.findViewById<View>(R.id.fastest_server_root).performClick()
        assertEquals(1, chosen(selection).id)
        AppHost.waitFor { selection.isFinishing }
    }

    @Test
    fun emptyListShowsTheWarningAndCloseGoesBack() {
        // With no servers at all, the list still finishes loading as openSelection waits for, and
        // the fastest row only shows a warning.
        AppHost.serve()
        val selection = openSelection(AppHost.mainScreen())
        selection.findViewById<View>(R.id.fastest_server_root).performClick()
        assertEquals("No servers available", ShadowToast.getTextOfLatestToast())

        selection.findViewById<View>(R.id.close).performClick()
        assertTrue(selection.isFinishing)
    }

    @Test
    fun closingAfterPicksEndsEveryPingThreadAndThePolling() {
        Purchases.sharedInstance.purchaserInfo = AppHost.premium()
        AppHost.serve(premium = premium)
        SharedSettings.setInt("key_current_server", 3)
        // Ping threads are told apart by name; threads already alive before this test are
        // subtracted below.
        val pingThreads = { Thread.getAllStackTraces().keys.filter { it.name == "PingCheckHelper" } }
        val before = pingThreads()
        val screen = Robolectric.buildActivity(
            ActivityServerSelection::class.java, ActivityServerSelection.newIntent(AppHost.app(), false)
        ).setup()
        AppHost.waitFor { rows(screen.get()).childCount == 2 }
        // Two picks in a row, so the pings started for either of them must also end.
        row(screen.get(), 1).performClick()
        row(screen.get(), 0).performClick()
        screen.pause().stop().destroy()

        val started = pingThreads() - before
        // Each new thread gets up to ten seconds to end, and any thread still alive after its join
        // fails the test.
        started.forEach { it.join(10000) }
        assertTrue(started.none { it.isAlive })
        // Here a zero wait for the next task after a minute is taken to mean that no polling is
        // left.
        assertEquals(Duration.ZERO, AppHost.nextTaskAfterAMinute())
    }
}
