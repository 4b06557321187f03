/*
 * Checks that gesture navigation starts at boot only when its global setting is on, and that
 * swipes on its bars turn into accessibility global actions. In the bar test, the accessibility
 * service is created and connected before GestureNavService is created. The test then finds the
 * bar views in the window manager's shadow and picks each bar by its index in that list.
 */
package com.talleto.launcher.action

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.WindowManager
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.idle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GestureNavTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sends BOOT_COMPLETED to this package and runs the looper so the receiver handles it. It
     * returns the next started service, or null when none was started.
     */
    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsGestureNavigationOnlyWhenTheSettingIsOn() {
        // The setting starts off, so boot starts no service.
        assertNull(boot())
        runBlocking { LauncherRepository.setGestureNavGlobalEnabled(app, true) }
        assertEquals(GestureNavService::class.java.name, boot()!!.component!!.className)
    }

    @Test
    fun barSwipesPerformTheGlobalActions() {
        val a11yService = Robolectric.buildService(LauncherAccessibilityService::class.java).create()
        val a11y = a11yService.get()
        // onServiceConnected is not reachable from the test, so reflection calls it to put the
        // service into its connected state.
        LauncherAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(a11y)
        val nav = Robolectric.buildService(GestureNavService::class.java).create()
        assertTrue(GestureNavService.isRunning)

        val wm = a11y.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val bars = Shadow.extract<ShadowWindowManagerImpl>(wm).views
        // Sends down, one move at 50 ms and up at 50 + holdMs, all to the bar view at the given
        // index. A hold therefore only lengthens the time between the move and the release.
        fun swipe(bar: Int, x0: Float, y0: Float, x1: Float, y1: Float, holdMs: Long = 0) {
            val v = bars[bar]
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x1, y1, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 50 + holdMs, MotionEvent.ACTION_UP, x1, y1, 0))
        }
        swipe(0, 2f, 800f, 300f, 800f)
        swipe(2, 500f, 1900f, 500f, 1500f)
        swipe(2, 500f, 1900f, 500f, 1500f, holdMs = 500)
        swipe(1, 1000f, 800f, 990f, 800f)
        // The swipes map as follows: bar 0 dragged 298 px along x gives BACK, the 400 px upward
        // swipe on bar 2 gives HOME, and the same swipe held 500 ms gives RECENTS. The 10 px move
        // on bar 1 adds nothing to the list.
        assertEquals(
            listOf(
                AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS,
            ),
            shadowOf(a11y).globalActionsPerformed,
        )
        nav.destroy()
        a11yService.destroy()
    }
}
