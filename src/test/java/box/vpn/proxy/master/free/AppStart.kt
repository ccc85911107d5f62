package box.vpn.proxy.master.free

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonParser

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The start, not a test: runs the app as Android would, with the stand-in API and the VPN servers
 * of stubs/servers.json listening on this machine, prints the screen the splash routed to with its
 * visible texts, and saves it as target/start-screen.png. README: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {

    @Test
    fun start() {
        val vpnServers = JsonParser.parseString(File("stubs/servers.json").readText()).asJsonArray.map {
            ServerSocket(it.asJsonObject.get("port").asInt, 50, InetAddress.getByName("127.0.0.1"))
        }
        AppHost.reset()
        AppHost.bindVpnService()
        val splash = AppHost.launch()
        // Waits until the splash has asked for its next activity, which depends on async work.
        AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val screen = AppHost.next(splash)
        // A single 500 ms looper step to let the routed screen settle before reading it.
        AppHost.waitFor(stepMs = 500) { true }

        println("Screen: ${screen.javaClass.simpleName}")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
        save(screen, File("target/start-screen.png"))
        println("Saved target/start-screen.png")
        vpnServers.forEach { it.close() }
    }

    private fun visibleTexts(view: View): List<String> = when {
        // A hidden view skips its whole subtree.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The size comes from the w360dp-h640dp qualifiers; NATIVE graphics mode is what makes
        // drawing into the bitmap produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
