/*
 * Drives the real launcher screen through ComposeHost gestures to check how things are added and
 * arranged. The cases are placing an app from the add menu, making a folder by dropping one app on
 * another, portal jumps, hide actions, dock bars, wrapping a selected button into a shape, and
 * binding a system app widget. Each test saves a starting layout, starts MainActivity and accepts
 * the terms, then acts on the screen. It reads the result from storage with waitUntil, because the
 * saved layout can lag behind what is drawn. World points are turned into screen points with the
 * viewport at its home position, where the world origin sits at the screen centre.
 */
package com.talleto.launcher.canvas

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AddingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The layout is saved before startMain, so the activity opens on these widgets. idle(500) lets
     * the first load and frames run.
     */
    private fun start(vararg widgets: WidgetData): ComposeHost {
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, widgets.toList()))
        val host = startMain().host
        agreeToTerms(host)
        idle(500)
        return host
    }

    private fun ComposeHost.longPress(at: Offset) = hold(at.x, at.y)

    /** A slow one-finger drag over empty canvas, held still before the release so it does not fling. */
    private fun ComposeHost.pan(dx: Float) {
        // The drag runs 120 px above the bottom edge. It moves dx/20 per step over 20 steps, 16 ms
        // apart; dx = -400 moves 20 px a step. It then holds still for 300 ms before releasing.
        val y = height - 120f
        press(width / 2f, y)
        for (i in 1..20) {
            move(width / 2f + dx * i / 20, y)
            idle(16)
        }
        idle(300)
        release(width / 2f + dx, y)
        idle(300)
    }

    /** The screen point of a world point, with the viewport at its home position. */
    private fun ComposeHost.screen(x: Float, y: Float) = Offset(width / 2f + x, height / 2f + y)

    /**
     * Reads straight from storage, so assertions see what was saved rather than what is on screen.
     */
    private fun saved() = LayoutRepository.loadLayout(context).widgets

    @Test
    fun anAppAddedThroughTheAddMenuIsPlacedWhereTheCanvasIsTappedAndSaved() {
        installApp("com.example.notes", "便签")
        val host = start()
        // A long press on empty canvas at world (0, 300) opens the editing controls. The app is
        // then chosen from the add menu by its label, and the next tap chooses where it goes.
        host.longPress(host.screen(0f, 300f))
        host.click("添加")
        idle(500)
        host.click("便签")
        idle(500)
        // The tap at world (-100, -200) should become the new widget's centre, within 1 px.
        val at = host.screen(-100f, -200f)
        host.tap(at.x, at.y)
        idle(1000)
        var found: WidgetData? = null
        // waitUntil repeats the block until it returns true, and found keeps the matching widget
        // for the checks below.
        waitUntil { found = saved().singleOrNull { it.type == WidgetType.APP }; found != null }
        val app = found!!
        assertEquals("com.example.notes", app.packageName)
        assertEquals(-100f, app.centerX, 1f)
        assertEquals(-200f, app.centerY, 1f)
    }

    @Test
    fun anAppDroppedOnAnotherMakesAFolderThatOpensAndLaunchesAChild() {
        val notes = installApp("com.example.notes", "便签")
        installApp("com.example.clock", "时钟")
        // Both apps are 120 by 120 with y = -60, so their centres lie on world y = 0. Tapping
        // either one opens its package.
        val app = { id: String, pkg: String, label: String, x: Float -> WidgetData(
            id = id, type = WidgetType.APP, x = x, y = -60f, width = 120f, height = 120f, label = label, packageName = pkg,
            style = WidgetStyle.defaultFor(WidgetType.APP),
            events = com.talleto.launcher.data.WidgetEvents(tap = com.talleto.launcher.data.WidgetAction("OPEN_APP", pkg)),
        ) }
        // 便签 spans x from -300 to -180 and 时钟 spans x from 100 to 220.
        val host = start(app("a", "com.example.notes", "便签", -300f), app("b", "com.example.clock", "时钟", 100f))
        host.longPress(host.screen(0f, 400f))
        // Drag 便签 onto 时钟 and hold it there.
        val from = host.screen(-240f, 0f)
        // World x -240 and 160 are the two apps' centres, so the drag ends with 便签 over the middle
        // of 时钟.
        val to = host.screen(160f, 0f)
        host.press(from.x, from.y)
        idle(50)
        for (i in 1..10) {
            host.move(from.x + (to.x - from.x) * i / 10, from.y)
            idle(16)
        }
        // The 800 ms pause over the target comes before the release, as the drop onto 时钟 needs.
        idle(800)
        host.release(to.x, to.y)
        idle(500)
        var folder: WidgetData? = null
        waitUntil { folder = saved().singleOrNull { it.type == WidgetType.FOLDER }; folder != null }
        // The new folder holds both original widgets, matched by their ids "a" and "b".
        assertEquals(setOf("a", "b"), folder!!.children.map { it.id }.toSet())
        host.click("完成")
        idle(500)
        // The folder is tapped at its saved centre after editing ends, and its child is then
        // clicked by its label.
        val f = host.screen(folder!!.centerX, folder!!.centerY)
        host.tap(f.x, f.y)
        idle(800)
        host.click("便签")
        idle(800)
        // Launching the child started the component that installApp returned for the notes app.
        assertEquals(notes, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component)
    }

    @Test
    fun aPortalTapMovesTheViewToItsTargetAndTheReturnLabelBringsItBack() {
        // far is centred at world (2000, 0), since 1900 + 200/2 = 2000 and -60 + 120/2 = 0.
        val far = WidgetData(id = "far", type = WidgetType.BUTTON, x = 1900f, y = -60f, width = 200f, height = 120f, label = "远方")
        val door = WidgetData(
            id = "door", type = WidgetType.BUTTON, x = -100f, y = -60f, width = 200f, height = 120f, label = "门",
            portalEnabled = true, portalX = 2000f, portalY = 0f, portalScale = 1f,
        )
        // The door starts with portalX set to 0, so the later wait for a non-zero portalX shows
        // that the pick was saved.
        val host = start(door.copy(portalX = 0f), far)
        val centreX = { text: String -> host.findByText(text)?.boundsInRoot?.center?.x }
        // The door spans -100 to 100 and is centred at the world origin, so at the home position
        // its label sits at the screen centre, within 2 px.
        assertEquals(host.width / 2f, centreX("门")!!, 2f)
        // In edit mode the door's sheet starts the pick: the canvas is panned to the far widget and
        // the view there is confirmed as the door's target.
        host.longPress(host.screen(0f, 400f))
        // The second long press lands on the door itself, at the world origin, and opens its
        // sheet.
        host.longPress(host.screen(0f, 0f))
        host.click("位置与图层")
        idle(300)
        host.click("◎ 设置传送点（拖动桌面到目标位置后点确认）")
        idle(500)
        // Pans left 400 px at a time until 远方 is within the left 60% of the screen. A label that
        // is not found counts as still off to the right.
        while ((centreX("远方") ?: host.width.toFloat()) > host.width * 0.6f) host.pan(-400f)
        // This screen x is what the portal jump must reproduce later.
        val picked = centreX("远方")!!
        host.click("确认")
        idle(1000)
        // Confirming writes the target into the door's saved portalX, which must now be non-zero.
        waitUntil { saved().firstOrNull { it.id == "door" }.let { it != null && it.portalX != 0f } }
        host.click("完成")
        idle(300)
        // Pans right until 门 is past 40% of the width. A label that is not found counts as off to
        // the left.
        while ((centreX("门") ?: 0f) < host.width * 0.4f) host.pan(400f)
        val door0 = centreX("门")!!
        // The door's world centre has y = 0 and no vertical pan was made, so mid-height hits it at
        // its current x.
        host.tap(door0, host.height / 2f)
        idle(1500)
        // The view is the one picked.
        assertEquals(picked, centreX("远方")!!, 2f)
        host.click("↩ 返回「门」来源位置")
        idle(1500)
        // The return label restores the view from before the jump, so 门 is back within 2 px of
        // where it was tapped.
        assertEquals(door0, centreX("门")!!, 2f)
    }

    @Test
    fun aHideActionTakesItsTargetOffTheCanvasAndBringsItBack() {
        // The tap action's value is the id of the widget to hide, here "lamp".
        val switch = WidgetData(
            id = "switch", type = WidgetType.BUTTON, x = -100f, y = -60f, width = 200f, height = 120f, label = "开关",
            events = com.talleto.launcher.data.WidgetEvents(tap = com.talleto.launcher.data.WidgetAction("HIDE_WIDGETS", "lamp")),
        )
        // lamp spans world y from 200 to 320, below the switch, so a tap at the screen centre hits
        // only the switch.
        val lamp = WidgetData(id = "lamp", type = WidgetType.BUTTON, x = -100f, y = 200f, width = 200f, height = 120f, label = "灯")
        val host = start(switch, lamp)
        assertTrue("灯" in host.texts())
        // The first tap hides 灯 and saves hidden = true. The second tap brings it back and saves
        // hidden = false, so repeated taps toggle it.
        host.tap(host.width / 2f, host.height / 2f)
        idle(1000)
        assertFalse("灯" in host.texts())
        waitUntil { saved().firstOrNull { it.id == "lamp" }?.hidden == true }
        host.tap(host.width / 2f, host.height / 2f)
        idle(1000)
        assertTrue("灯" in host.texts())
        waitUntil { saved().firstOrNull { it.id == "lamp" }?.hidden == false }
    }

    @Test
    fun theEmptyDockHintAddsABarAndItsAddMenuPutsAppsInIt() {
        installApp("com.example.notes", "便签")
        installApp("com.example.clock", "时钟")
        val host = start()
        // With no dock bar yet, this hint is shown. Clicking it leads to a picker where each
        // clicked app goes into the new bar.
        host.click("添加固定工具条")
        idle(800)
        host.click("便签")
        host.click("时钟")
        idle(300)
        host.click("完成")
        idle(1000)
        var bars = emptyList<com.talleto.launcher.data.DockBarData>()
        // Waits for a single saved bar that already has items, since the bar can be saved before
        // its apps.
        waitUntil { bars = LayoutRepository.loadLayout(context).dockBars; bars.isNotEmpty() && bars.single().items.isNotEmpty() }
        assertEquals(setOf("com.example.notes", "com.example.clock"), bars.single().items.map { it.packageName }.toSet())
        // Once a bar exists, the hint text no longer shows.
        assertFalse("添加固定工具条" in host.texts())
    }

    @Test
    fun addingToASelectedButtonWrapsItIntoAShapeThatTakesTheNewChild() {
        val button = WidgetData(id = "btn", type = WidgetType.BUTTON, x = -100f, y = -60f, width = 200f, height = 120f, label = "按钮甲")
        val host = start(button)
        // Enters editing on empty canvas, then the tap at the screen centre selects the button
        // centred at the world origin.
        host.longPress(host.screen(0f, 400f))
        host.tap(host.width / 2f, host.height / 2f)
        idle(300)
        host.click("添加")
        idle(500)
        // With the button selected, the add menu shows the add-to-shape entry.
        assertTrue("添加到形状" in host.texts())
        host.click("组件")
        idle(300)
        host.click("时钟")
        idle(1000)
        var widgets = emptyList<WidgetData>()
        waitUntil { widgets = saved(); widgets.any { it.type == WidgetType.CLOCK } }
        // Adding wrapped the button in a new SHAPE. The button and the added clock both name that
        // shape in parentShapeId.
        val shape = widgets.single { it.type == WidgetType.SHAPE }
        assertEquals(shape.id, widgets.single { it.id == "btn" }.parentShapeId)
        assertEquals(shape.id, widgets.single { it.type == WidgetType.CLOCK }.parentShapeId)
    }

    @Test
    fun aSystemAppWidgetBoundOnTheSystemPageIsPlacedAtTheTapAndARefusedOneIsNot() {
        // Registers an installed provider of 200 by 100. The widget list shows it under its class
        // name, WeatherWidget.
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.weather", "com.example.weather.WeatherWidget")
            minWidth = 200
            minHeight = 100
        })
        val main = startMain()
        val host = main.host
        agreeToTerms(host)
        idle(500)
        host.longPress(host.screen(0f, 300f))
        // Binding is not allowed without asking, so the system's bind page is asked; the first time
        // the user refuses, the second time agrees.
        for (agreed in listOf(false, true)) {
            // Each round opens the widget page from the add menu and picks the provider again.
            host.click("添加")
            idle(500)
            host.click("小组件")
            waitUntil { idle(50); host.findByText("WeatherWidget") != null }
            host.click("WeatherWidget")
            var bind: Intent? = null
            // The bind page is started for a result, which the test delivers by hand on the next
            // lines.
            waitUntil { idle(50); bind = shadowOf(main.get()).nextStartedActivityForResult?.intent; bind != null }
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind!!.action)
            // RESULT_CANCELED leaves no placement hint. RESULT_OK shows the drag-to-place hint,
            // which the assertion below checks.
            shadowOf(main.get()).receiveResult(bind, if (agreed) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            idle(500)
            assertEquals(agreed, "拖动调整位置 · 松手放置" in host.texts())
        }
        // After the agreed round, the tap at world (-100, -200) places the widget.
        val at = host.screen(-100f, -200f)
        host.tap(at.x, at.y)
        idle(1000)
        var found: WidgetData? = null
        waitUntil { found = saved().singleOrNull { it.type == WidgetType.APPWIDGET }; found != null }
        // The placed widget is saved with a bound id of 0 or more.
        assertTrue(found!!.appWidgetId >= 0)
    }
}
