/*
 * Tests the dock bar on the home canvas. A tap on an item starts its app; in edit mode a drag
 * reorders items and the corner handle resizes the bar; a long press opens the bar's property
 * sheet; a pinned widget keeps its screen place while the canvas pans; and a taskbar icon's menu
 * can stop its app. startWithDock saves a layout holding one bar before the activity starts.
 * Touches then use the pixel geometry given in the class comment. savedBar polls the saved layout,
 * because saves land later than the gestures that cause them.
 */
package com.talleto.launcher.dock

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.activity.compose.ComposeHost
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.hold
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.installApp
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import com.talleto.launcher.widget.RunningAppsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsageStatsManager

/**
 * A dock bar at 10% across and 85% down a 720×1560 px screen (density 2): two 96 px app cells
 * centred at (132, 1386) and (240, 1386), with a 12 px gap between them at x 180–192.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class DockTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each cell is 96 × 96, and its label is the package name, which is null for non-app items.
     */
    private fun item(id: String, type: WidgetType, pkg: String? = null) = WidgetData(
        id = id, type = type, x = 0f, y = 0f, width = 96f, height = 96f, packageName = pkg, label = pkg,
        style = WidgetStyle.defaultFor(type),
    )

    private fun startWithDock(vararg items: WidgetData, widgets: List<WidgetData> = emptyList()): ComposeHost {
        // The bar's left edge is at 0.1 × 720 = 72 px and its top at 0.85 × 1560 = 1326 px; the
        // cell centres in the class comment follow from these.
        val bar = DockBarData(id = "bar", xRatio = 0.1f, yRatio = 0.85f, items = items.toList())
        // Saved before startMain so the activity loads this layout at start.
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, widgets, listOf(bar)))
        val host = startMain().host
        agreeToTerms(host)
        idle(500)
        return host
    }

    /** The saved bar once [ok] holds for it (a read during a write finds no bar and waits on). */
    private fun savedBar(ok: (DockBarData) -> Boolean): DockBarData {
        var bar: DockBarData? = null
        // singleOrNull gives null when there are zero bars or several, and takeIf gives null until
        // ok holds, so the loop keeps polling until one bar matches.
        waitUntil { bar = LayoutRepository.loadLayout(context).dockBars.singleOrNull()?.takeIf(ok); bar != null }
        return bar!!
    }

    /** Drags from one point to another in ten 16 ms steps, then waits [holdMs] before letting go. */
    private fun ComposeHost.drag(x1: Float, y1: Float, x2: Float, y2: Float, holdMs: Long = 0) {
        press(x1, y1)
        idle(16)
        for (i in 1..10) {
            // Point i lies i/10 of the way along the line; from x 132 to x 240, step 5 is at x
            // 186.
            move(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10)
            idle(16)
        }
        // Every test passes holdMs = 0, releasing at once; a longer hold would let the pointer
        // dwell over the target before release.
        idle(holdMs)
        release(x2, y2)
        idle(500)
    }

    @Test
    fun aTapOnADockItemStartsItsApp() {
        val notes = installApp("com.example.notes")
        installApp("com.example.maps")
        val host = startWithDock(item("a", WidgetType.APP, "com.example.notes"), item("b", WidgetType.APP, "com.example.maps"))
        // (132, 1386) is the centre of the first cell, which holds the notes app.
        host.tap(132f, 1386f)
        idle(500)
        assertEquals(notes, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component)
    }

    @Test
    fun inEditModeAnItemDraggedOntoTheNextSlotSwapsPlacesAndACornerHandleResizesTheBar() {
        val host = startWithDock(item("a", WidgetType.APP, "com.example.notes"), item("b", WidgetType.APP, "com.example.maps"))
        // A long press on empty canvas at the screen centre puts the home screen into edit mode
        // for the drag below.
        host.hold(360f, 700f)
        // Let go over the next cell before the half-second merge dwell: the item takes that slot.
        host.drag(132f, 1386f, 240f, 1386f)
        savedBar { bar -> bar.items.map { it.id } == listOf("b", "a") }
        // A tap on the bar between its cells selects it; its bottom-right handle then grows it.
        host.tap(186f, 1386f)
        idle(300)
        // The bar spans x 72–300 (12 + 96 + 12 + 96 + 12 = 228 px) and y 1326–1446 (12 + 96 + 12 =
        // 120 px), so (294, 1440) is on its bottom-right handle; the drag adds 100 px across and
        // 40 px down.
        host.drag(294f, 1440f, 394f, 1480f)
        val bar = savedBar { it.widthPx != null }
        assertTrue("${bar.widthPx}", bar.widthPx!! > 228f + 60f)
        assertTrue("${bar.heightPx}", bar.heightPx!! > 120f)
        // Growing from the bottom-right corner leaves the left edge, and so xRatio, at 0.1.
        assertEquals(0.1f, bar.xRatio, 0.001f)
    }

    @Test
    fun aLongPressOnABarOpensItsPropertySheetAndItsChangesAreSaved() {
        val host = startWithDock(item("a", WidgetType.APP, "com.example.notes"), item("b", WidgetType.APP, "com.example.maps"))
        host.hold(360f, 700f)
        host.hold(186f, 1386f)
        // The sheet's title counts the bar's two cells.
        assertTrue("工具条属性 · 2 个格子" in host.texts())
        host.click("竖向")
        idle(300)
        host.click("渐变")
        // The layout is saved half a second after the last change.
        idle(600)
        // Once the gradient is saved, the orientation set just before it must have been saved too:
        // vertical means horizontal = false.
        assertFalse(savedBar { it.style.gradient != null }.horizontal)
    }

    @Test
    fun aPinnedWidgetKeepsItsPlaceOnScreenWhileTheCanvasPansAndADragInEditModeMovesIt() {
        val pinned = WidgetData(
            id = "p", type = WidgetType.BUTTON, x = 0f, y = 0f, width = 200f, height = 100f, label = "钉住",
            pinned = true, pinXRatio = 0.5f, pinYRatio = 0.2f, style = WidgetStyle.defaultFor(WidgetType.BUTTON),
        )
        // Same size and style as the pinned widget, but placed on the canvas, so it should move
        // with the pan while the pinned one stays.
        val onCanvas = pinned.copy(id = "w", label = "画布", pinned = false, x = -100f, y = 100f)
        val host = startWithDock(widgets = listOf(pinned, onCanvas))
        val pinnedAt = host.findByText("钉住")!!.boundsInRoot
        val canvasAt = host.findByText("画布")!!.boundsInRoot
        // Pans the canvas 300 px right and 300 px up.
        host.swipe(200f, 1000f, 500f, 700f)
        idle(1000)
        assertEquals(pinnedAt, host.findByText("钉住")!!.boundsInRoot)
        // The canvas widget moves with the pan; more than 200 px of the 300 px sideways move is
        // required.
        assertTrue(host.findByText("画布")!!.boundsInRoot.left > canvasAt.left + 200f)
        // In edit mode the pinned widget follows a drag, and its new place is saved as screen ratios.
        host.hold(360f, 1200f)
        host.drag(pinnedAt.center.x, pinnedAt.center.y, pinnedAt.center.x + 100f, pinnedAt.center.y + 100f)
        var moved: WidgetData? = null
        // Dragging 100 px right on a 720 px wide screen adds about 0.14 to pinXRatio (0.5 → about
        // 0.64); 0.55 leaves slack for drag slop.
        waitUntil { moved = LayoutRepository.loadLayout(context).widgets.find { it.id == "p" && it.pinXRatio > 0.55f }; moved != null }
        // Dragging 100 px down on a 1560 px tall screen adds about 0.064 to pinYRatio (0.2 → about
        // 0.26); the test requires more than 0.22.
        assertTrue(moved!!.pinYRatio > 0.22f)
    }

    @Test
    fun aLongPressOnATaskbarIconInADockOpensItsMenuToStopOrCloseTheApp() {
        installApp("com.example.notes")
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // Allows this app's usage-stats access, so usage events can be read for the running-apps
        // list.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // A resume event a minute old makes the notes app appear as recently run.
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.notes")
                .setTimeStamp(System.currentTimeMillis() - 60_000L).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()
        )
        try {
            val host = startWithDock(item("t", WidgetType.TASKBAR))
            // The taskbar's contents come from RunningAppsProvider, so the test waits for it to
            // list the app before pressing.
            waitUntil { RunningAppsProvider.state.apps.isNotEmpty() }
            idle(500)
            // The only icon fills the taskbar cell at the bar's first slot.
            host.hold(132f, 1386f)
            assertNotNull(host.findByText("关闭任务"))
            host.click("彻底关闭（系统）")
            idle(300)
            // The system option opens the app details settings page, with the package given as a
            // package: Uri.
            val details = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
            assertEquals("package:com.example.notes", details.dataString)
            host.hold(132f, 1386f)
            host.click("关闭任务")
            idle(300)
            // Closing the task removes the app from the provider's list, and the menu closes.
            assertTrue(RunningAppsProvider.state.apps.none { it.packageName == "com.example.notes" })
            assertTrue(host.findByText("关闭任务") == null)
        } finally {
            // The provider's state lives on an object beyond this test, so it is stopped even when
            // an assertion fails.
            RunningAppsProvider.stop()
        }
    }
}
