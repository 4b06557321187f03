/*
 * Checks the home canvas by touch and by pixels under Robolectric: pinch and drag move a viewport
 * that is saved and restored, a long press enters edit mode, a double tap may lock the screen, a
 * picked wallpaper is drawn, and a two-finger swipe runs its bound action. Settings and layouts go
 * through the repositories before the activity starts. Most results come from sampled pixels,
 * where the grid line through the origin shows edit mode and the grid dots show the viewport.
 */
package com.talleto.launcher.canvas

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.admin.ScreenOffAdminReceiver
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.action.LauncherOps
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.pickWallpaperFromUri
import com.talleto.launcher.pixel
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeCanvasTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A finger drag with time passing between moves, as a hand does it. */
    private fun ComposeHost.drag(from: Offset, to: Offset, holdMs: Long = 0) {
        press(from.x, from.y)
        idle(holdMs)
        for (i in 1..8) {
            move(from.x + (to.x - from.x) * i / 8, from.y + (to.y - from.y) * i / 8)
            idle(16)
        }
        release(to.x, to.y)
    }

    /**
     * Two fingers on a horizontal line through center move apart from from to to pixels on each
     * side in eight steps; 60 to 180 triples their distance, which the saved scale must show as
     * above 1.5.
     */
    private fun ComposeHost.pinch(center: Offset, from: Float, to: Float) = multiTouch(
        listOf(
            (0..8).map { Offset(center.x - from - (to - from) * it / 8, center.y) },
            (0..8).map { Offset(center.x + from + (to - from) * it / 8, center.y) },
        )
    )

    /** Waits for the settings to arrive: the dark backdrop of the follow-canvas wallpaper. */
    private fun awaitBackdrop(host: ComposeHost) = waitUntil { host.pixel(3, 3) == 0xFF0D1117.toInt() }

    /**
     * Samples every 8th pixel in both directions, row by row; with a width of 320, index 41 is
     * pixel (8, 8). Equal arrays mean the same picture at that resolution.
     */
    private fun frame(host: ComposeHost) = IntArray(host.width * host.height / 64) {
        host.pixel((it % (host.width / 8)) * 8, (it / (host.width / 8)) * 8)
    }

    @Test
    fun pinchAndDragMoveTheViewportAndItIsTheSameAfterARestart() {
        // On the dark follow-canvas backdrop the grid dots show where the viewport is.
        runBlocking { LauncherRepository.setWallpaperFollowsCanvas(context, true) }
        val first = startMain()
        agreeToTerms(first.host)
        val host = first.host
        awaitBackdrop(host)
        val center = Offset(host.width / 2f, host.height / 2f)
        val before = frame(host)
        host.pinch(center, 60f, 180f)
        idle(100)
        // A drag right and down is expected to leave the saved centre negative on both axes.
        host.drag(center, center + Offset(90f, 60f))
        idle(3000)
        waitUntil { runBlocking { LauncherRepository.viewportFlow(context).first() } != null }
        val saved = runBlocking { LauncherRepository.viewportFlow(context).first() }!!
        assertTrue(saved.scale > 1.5f)
        assertTrue(saved.centerX < 0f && saved.centerY < 0f)
        val after = frame(host)
        assertFalse(before.contentEquals(after))

        // Full teardown makes the second activity read the viewport from storage, not memory.
        first.pause().stop().destroy()
        val second = startMain()
        // The restored viewport must render the same sampled frame, and a second later the saved
        // value must be unchanged.
        waitUntil { frame(second.host).contentEquals(after) }
        idle(1000)
        assertEquals(saved, runBlocking { LauncherRepository.viewportFlow(context).first() })
    }

    @Test
    fun longPressEntersEditModeAndATapInEmptySpaceLeavesNothingSelected() {
        runBlocking {
            LauncherRepository.setWallpaperFollowsCanvas(context, true)
            // One 100 px widget spanning world 100..200 on both axes, below and right of the
            // origin.
            LayoutRepository.saveLayout(
                context, CanvasLayout(2, listOf(WidgetData(id = "w", type = WidgetType.TEXT, x = 100f, y = 100f, width = 100f, height = 100f)))
            )
        }
        val controller = startMain()
        val host = controller.host
        agreeToTerms(host)
        awaitBackdrop(host)
        val center = Offset(host.width / 2f, host.height / 2f)
        // The vertical grid line through the origin, between two dots: drawn in edit mode only.
        val onLine = { host.pixel(host.width / 2, host.height / 2 - 7) }
        val plain = onLine()
        // Holding 700 ms on empty canvas counts as a long press, so edit mode starts before the
        // finger lifts.
        host.press(center.x - 40f, center.y - 40f)
        idle(700)
        assertNotEquals(plain, onLine())
        // Still holding: the marquee drag over the widget selects it.
        for (i in 1..8) {
            // The marquee runs from (-40, -40) to (+200, +200) around the centre, covering the
            // widget while the scale is 1.
            host.move(center.x - 40f + 30f * i, center.y - 40f + 30f * i)
            idle(16)
        }
        host.release(center.x + 200f, center.y + 200f)
        idle(300)
        // Empty canvas, so this tap clears the selection.
        host.tap(center.x - 150f, center.y + 150f)
        idle(500)
        // With nothing selected a pinch zooms the canvas instead of resizing the widget.
        host.pinch(center, 60f, 160f)
        idle(2000)
        waitUntil { (runBlocking { LauncherRepository.viewportFlow(context).first() }?.scale ?: 1f) > 1.3f }
        // The width staying 100 shows the pinch went to the viewport, not to a widget.
        assertEquals(100f, LayoutRepository.loadLayout(context).widgets.single().width)
        assertNotEquals(plain, onLine())
        // The back key leaves edit mode.
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        idle(500)
        assertEquals(plain, onLine())
    }

    /**
     * Sets the option, makes the screen-off receiver an active admin, taps twice 60 ms apart at
     * one point and returns whether the keyguard reports locked.
     */
    private fun doubleTapWithLock(lock: Boolean): Boolean {
        runBlocking { LauncherRepository.setDoubleTapLock(context, lock) }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(ComponentName(context, ScreenOffAdminReceiver::class.java))
        val host = startMain().host
        agreeToTerms(host)
        idle(500)
        host.tap(200f, 300f)
        idle(60)
        host.tap(200f, 300f)
        idle(500)
        return context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
    }

    @Test
    fun doubleTapLocksTheScreenWhenTheSettingIsOn() {
        assertTrue(doubleTapWithLock(true))
    }

    @Test
    fun doubleTapDoesNotLockWhenTheSettingIsOff() {
        assertFalse(doubleTapWithLock(false))
    }

    @Test
    fun aCustomWallpaperSavedThroughTheDataLayerIsDrawn() {
        val host = startMain().host
        agreeToTerms(host)
        val png = File(context.cacheDir, "red.png")
        png.outputStream().use {
            // A 40 by 80 bitmap in one colour, so any sampled wallpaper pixel has that colour.
            android.graphics.Bitmap.createBitmap(40, 80, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(0xFFD02020.toInt()) }
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        // The picker hands the image to the data layer off the main thread, as the Activity does.
        GlobalScope.launch(Dispatchers.IO) { pickWallpaperFromUri(context, Uri.fromFile(png)) }
        // Sampled between the grid dots.
        waitUntil { host.pixel(host.width / 2 + 10, host.height / 2 + 10) == 0xFFD02020.toInt() }
    }

    @Test
    fun aTwoFingerSwipeUpRunsItsBoundAction() {
        runBlocking {
            LauncherRepository.setWallpaperFollowsCanvas(context, true)
            LauncherRepository.setGestureBinding(context, "two_up", GestureBinding.launcher(LauncherOps.TOGGLE_EDIT))
        }
        val host = startMain().host
        agreeToTerms(host)
        awaitBackdrop(host)
        val onLine = { host.pixel(host.width / 2, host.height / 2 - 7) }
        val plain = onLine()
        // Two pointers at x 100 and 220 each rise 30 px per step for eight steps, 240 px in all.
        host.multiTouch(listOf(100f, 220f).map { x -> (0..8).map { Offset(x, 400f - 30f * it) } })
        idle(500)
        // The bound action toggles edit mode, seen as the grid line appearing.
        assertNotEquals(plain, onLine())
    }
}
