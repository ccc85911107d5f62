/*
 * Tests the connect flow on the main screen. Each test has the API serve server entries whose
 * addresses point at, or away from, a socket opened on 127.0.0.1. It then taps Start, waits for
 * the connected text or the Start button, and checks the screen, the saved server ID and toasts.
 * JUnit builds a new instance for each test, so every test opens its own socket, and tearDown
 * closes it.
 */
package box.vpn.proxy.master.free

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.view.View
import android.widget.TextView

import box.vpn.proxy.master.free.defaultvalues.formatSecondsToConnectionTime
import box.vpn.proxy.master.free.model.ServerCountryById
import box.vpn.proxy.master.free.ui.activity.ActivityConnectedSuccessfully
import box.vpn.proxy.master.free.util.sharedpr.SharedSettings

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

import vpnapi.VpnApiServer

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Bound to a free port picked by the system, so tests never compete for a fixed port.
     */
    private val vpnServer = AppHost.listening()
    private val port = vpnServer.localPort

    @Before
    fun setUp() = AppHost.reset()

    @After
    fun tearDown() = vpnServer.close()

    private fun ActivityConnectedSuccessfully.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun ActivityConnectedSuccessfully.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun connect(): ActivityConnectedSuccessfully {
        val screen = AppHost.mainScreen()
        screen.findViewById<View>(R.id.startConnection).performClick()
        // Waits for either outcome, connected or back at Start, so a failed connection ends on the
        // assertions below rather than on a timeout.
        AppHost.waitFor { screen.shows(R.id.connectedTextViewConnected) || screen.shows(R.id.startConnection) }
        return screen
    }

    @Test
    fun connectsToTheFastestServerAndTheTimerRuns() {
        AppHost.serve(AppHost.server(7, "Free Germany", "de", "127.0.0.1", port))
        val screen = connect()
        assertEquals(true, screen.shows(R.id.connectedTextViewConnected))
        assertEquals(true, screen.shows(R.id.endConnection))
        assertEquals("DEU", screen.text(R.id.countryServerIndicator))
        assertEquals(7, SharedSettings.getInt("key_current_server"))
        // The timer counts real seconds, and waitFor polls for up to fifteen seconds until the
        // text reads three seconds.
        AppHost.waitFor { screen.text(R.id.connectedTime) == "00:00:03" }
    }

    @Test
    fun userInChinaGetsTheFirstChinaServer() {
        VpnApiServer.country = "cn"
        AppHost.serve(
            AppHost.server(1, "Free Germany", "de", "127.0.0.1", port),
            AppHost.server(2, "Free China optimized", "cn", "127.0.0.1", port)
        )
        val screen = connect()
        assertEquals(true, screen.shows(R.id.connectedTextViewConnected))
        // With the user's country set to cn, the China entry with ID 2 is chosen even though the
        // Germany entry is served first.
        assertEquals(2, SharedSettings.getInt("key_current_server"))
    }

    @Test
    fun unreachableMainAddressConnectsThroughTheBackupThatListens() {
        AppHost.serve(AppHost.server(3, "Free Netherlands", "nl", "127.0.0.2", port, listOf("127.0.0.3", "127.0.0.1")))
        val screen = connect()
        assertEquals(true, screen.shows(R.id.connectedTextViewConnected))
        assertEquals("NLD", screen.text(R.id.countryServerIndicator))
    }

    @Test
    fun noReachableAddressEndsInConnectError() {
        AppHost.serve(AppHost.server(4, "Free Netherlands", "nl", "127.0.0.2", port, listOf("127.0.0.3")))
        val screen = connect()
        assertEquals("Connect error", ShadowToast.getTextOfLatestToast())
        assertEquals(true, screen.shows(R.id.startConnection))
        assertEquals("Disconnected", screen.text(R.id.connectedTextView))
    }

    @Test
    fun apiErrorReturnsToTheDisconnectedUi() {
        VpnApiServer.failing = true
        val screen = connect()
        assertEquals(true, screen.shows(R.id.startConnection))
        assertEquals("Disconnected", screen.text(R.id.connectedTextView))
    }

    @Test
    fun disconnectStopsTheConnectionAndResetsTheTime() {
        AppHost.serve(AppHost.server(5, "Free Germany", "de", "127.0.0.1", port))
        val screen = connect()
        // Lets the timer reach two seconds first, so the later 00:00:00 shows a reset rather than
        // a timer that never ran.
        AppHost.waitFor { screen.text(R.id.connectedTime) == "00:00:02" }
        screen.findViewById<View>(R.id.endConnection).performClick()
        // Disconnect asks for confirmation in a dialog, and this taps that dialog's disconnect
        // button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.disconnect).performClick()
        AppHost.waitFor { screen.shows(R.id.startConnection) }
        assertEquals("Disconnected", screen.text(R.id.connectedTextView))
        assertEquals("00:00:00", screen.text(R.id.connectedTime))
        assertEquals(0, SharedSettings.getInt("key_current_server"))
        assertEquals("", SharedSettings.getString("key_id_connection"))
    }

    @Test
    fun reopenedScreenShowsTheTunnelThatStillRuns() {
        AppHost.serve(AppHost.server(6, "Free Germany", "de", "127.0.0.1", port))
        connect()
        // A second instance of the screen, started while the first connection still runs, must
        // show the connected state rather than Disconnected.
        val reopened = AppHost.start(Intent(AppHost.app(), ActivityConnectedSuccessfully::class.java)) as ActivityConnectedSuccessfully
        AppHost.idle()
        assertEquals(true, reopened.shows(R.id.connectedTextViewConnected))
        assertEquals(true, reopened.shows(R.id.endConnection))
    }

    @Test
    fun deniedVpnPermissionEndsTheAttemptWithoutAskingAgainForBackups() {
        // The backup repeats the main address, so a second permission prompt would show up if a
        // denial moved on to the backup.
        AppHost.serve(AppHost.server(8, "Free Germany", "de", "127.0.0.1", port, listOf("127.0.0.1")))
        val screen = AppHost.mainScreen()
        // A non-null prepare result means the system must ask the user for VPN consent, so the tap
        // starts that intent as an activity for result.
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        screen.findViewById<View>(R.id.startConnection).performClick()
        var prompt: Intent? = null
        AppHost.waitFor { shadowOf(screen).nextStartedActivityForResult?.intent?.also { prompt = it } != null }
        // Answers the prompt as if the user cancelled it.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        // Waits for the Start button or for another prompt, so the check below sees a second
        // prompt instead of timing out.
        AppHost.waitFor { screen.shows(R.id.startConnection) || shadowOf(screen).peekNextStartedActivityForResult() != null }
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        assertEquals("Disconnected", screen.text(R.id.connectedTextView))
    }

    @Test
    fun usaCodeFindsItsCountry() {
        assertEquals(ServerCountryById.USA, ServerCountryById.getContryById("USA"))
    }

    @Test
    fun connectionTimeIsHoursMinutesSeconds() {
        assertEquals("00:00:00", 0L.formatSecondsToConnectionTime())
        assertEquals("00:01:15", 75L.formatSecondsToConnectionTime())
        // 3725 seconds: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 62 % 60 = 2 minutes, 3725 % 60 = 5
        // seconds.
        assertEquals("01:02:05", 3725L.formatSecondsToConnectionTime())
    }
}
