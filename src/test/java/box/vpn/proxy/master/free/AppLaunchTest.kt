/*
 * Checks that the application object exists before any activity starts. It also checks that the
 * manifest's launcher intent opens the splash screen with a visible, animation-drawable splash
 * view and its background image. setUp resets the shared test environment before each test.
 */
package box.vpn.proxy.master.free

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView

import box.vpn.proxy.master.free.ui.activity.ActivitySplashWithAnimation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    @Before
    fun setUp() = AppHost.reset()

    @Test
    fun launcherOpensSplashWithItsViews() {
        assertNotNull(MyVPNApp.getInstance())
        val splash = AppHost.launch()
        assertTrue(splash is ActivitySplashWithAnimation)
        val animation = splash.findViewById<ImageView>(R.id.splashAnimation)
        assertEquals(View.VISIBLE, animation.visibility)
        assertTrue(animation.background is AnimationDrawable)
        assertNotNull(splash.findViewById<ImageView>(R.id.imageBg))
    }
}
