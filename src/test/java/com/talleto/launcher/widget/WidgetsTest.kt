/*
 * Drives the launcher's canvas widgets on a 360×780 dp xhdpi screen and checks what they render,
 * fetch, save and start. Each test writes a layout with LayoutRepository before startMain, so the
 * launcher opens on that layout. It then taps, presses and drags on the Compose host, and reads
 * the shown texts, the next started activity or the layout saved back. centred() builds a 200×120
 * widget around the canvas origin, and longPress() holds a touch long enough for a long press. The
 * last two tests call the JSON path, refresh interval and fetch functions directly.
 */
package com.talleto.launcher.widget

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.semantics.SemanticsActions
import com.talleto.launcher.agreeToTerms
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.host
import com.talleto.launcher.idle
import com.talleto.launcher.installApp
import com.talleto.launcher.runMain
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sites.LocalSites
import java.io.File
import java.nio.file.Files

/**
 * The xhdpi qualifier gives density 2, and the corner radius check divides by that density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every test calls this before startMain, so the layout is already stored when the launcher
     * loads it.
     */
    private fun saveLayout(vararg widgets: WidgetData) =
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, widgets.toList()))

    /** A widget centred on the canvas origin, which starts at the centre of the screen. */
    private fun centred(type: WidgetType, vararg fields: Pair<String, Any?>) = WidgetData(
        id = "w", type = type, x = -100f, y = -60f, width = 200f, height = 120f, style = WidgetStyle.defaultFor(type),
    ).let { w ->
        var out = w
        // Overrides apply in order, and a repeated key replaces the earlier value. An unknown key
        // throws with the key as its message, so a misspelt field fails the test at once. The
        // widget spans -100..100 by -60..60, so a tap at the screen centre lands on it.
        for ((k, v) in fields) out = when (k) {
            "label" -> out.copy(label = v as String)
            "pkg" -> out.copy(packageName = v as String)
            "netUrl" -> out.copy(netUrl = v as String)
            "netPath" -> out.copy(netPath = v as String)
            else -> error(k)
        }
        out
    }

    /**
     * The 800 ms of fake time between press and release makes the touch a long press. The 300 ms
     * afterwards lets the resulting sheet or mode appear.
     */
    private fun ComposeHost.longPress(x: Float, y: Float) {
        press(x, y)
        idle(800)
        release(x, y)
        idle(300)
    }

    /**
     * Widget i goes in column i % 4 and row i / 4. For example, i = 5 sits at x = -330 + 170 =
     * -160 and y = -740 + 185 = -555. Each tile is 150 square, which leaves gaps of 20 and 35.
     */
    @Test
    fun aLayoutWithEveryWidgetTypeRenders() {
        // One widget of each type in a 4-column grid around the canvas origin, dark text on light.
        saveLayout(*WidgetType.values().mapIndexed { i, type ->
            WidgetData(
                type = type, x = -330f + i % 4 * 170f, y = -740f + i / 4 * 185f, width = 150f, height = 150f,
                label = mapOf(WidgetType.TEXT to "你好", WidgetType.BUTTON to "开始", WidgetType.CONTACT to "小明", WidgetType.FOLDER to "工具")[type],
                shapeKind = if (type == WidgetType.SHAPE) ShapeKind.CIRCLE else ShapeKind.RECTANGLE,
                style = WidgetStyle.defaultFor(type).let { if (type == WidgetType.BUTTON) it else it.copy(textColor = 0xFF10141B) },
            )
        }.toTypedArray())
        val host = startMain().host
        agreeToTerms(host)
        // The start's permission self-check names one missing permission; not now.
        host.click("暂不")
        idle(1000)
        // The screenshot is written under the working directory for inspection only; nothing
        // asserts on it.
        host.savePng(File("target/screens/widgets-every-type.png"))
        val texts = host.texts()
        // Text, button, contact, folder, clock, date, battery, status tiles, search box, app widget.
        for (shown in listOf("你好", "开始", "小明", "工具", "WiFi", "飞行模式", "搜索 · 百度", "--%")) {
            assertTrue("$shown not in $texts", shown in texts)
        }
        // The clock shows two digits, a colon and two digits.
        assertTrue(texts.any { Regex("""\d\d:\d\d""").matches(it) })
        assertTrue(texts.any { it.contains("小组件不可用") })
    }

    @Test
    fun networkTextShowsTheServedValueAndKeepsItWhenTheServerFails() {
        val dir = Files.createTempDirectory("net").toFile()
        File(dir, "now.json").writeText("""{"data":{"text":"晴 26°"}}""")
        // The URL is built from the server's port, so the test works with whichever port the
        // server opened on.
        val server = LocalSites(0).folder("localhost", dir)
        saveLayout(centred(WidgetType.TEXT, "netUrl" to "https://localhost:${server.port}/now.json", "netPath" to "data.text"))
        val host = startMain().host
        agreeToTerms(host)
        waitUntil { "晴 26°" in host.texts() }
        // Every five minutes (the default) the value is fetched again.
        File(dir, "now.json").writeText("""{"data":{"text":"多云 24°"}}""")
        // Five minutes of fake time makes the next fetch due; the fetch itself then needs real
        // time, so the wait polls the texts.
        idle(5 * 60_000L)
        waitUntil { "多云 24°" in host.texts() }
        // With the server closed, the next refresh fails. The sleep gives that failure real time
        // to arrive before the last check, which expects the old value to stay.
        server.close()
        idle(5 * 60_000L)
        Thread.sleep(500)
        idle(100)
        assertTrue("多云 24°" in host.texts())
    }

    @Test
    fun cornerRadiusAndBackgroundEditedInThePropertySheetAreSaved() {
        saveLayout(centred(WidgetType.BUTTON, "label" to "编辑我"))
        val host = startMain().host
        agreeToTerms(host)
        val cx = host.width / 2f
        val cy = host.height / 2f
        // Long-press empty canvas for edit mode, then long-press the widget for its property sheet.
        host.longPress(cx, cy + 400f)
        host.longPress(cx, cy)
        host.click("外观样式")
        idle(500)
        // The first slider of the page is the corner radius (8 dp now): drag its thumb to the right.
        val slider = host.nodes().first { SemanticsActions.SetProgress in it.config }.boundsInRoot
        host.press(slider.left + 60f, slider.center.y)
        idle(50)
        // The thumb moves in ten 20 px steps, from left + 60 to left + 260, with 16 ms of fake
        // time between steps so they register as a drag.
        for (i in 1..10) {
            host.move(slider.left + 60f + 20f * i, slider.center.y)
            idle(16)
        }
        host.release(slider.left + 260f, slider.center.y)
        idle(300)
        val shownDp = host.texts().first { it.endsWith(" dp") }.removeSuffix(" dp").toFloat()
        assertTrue(shownDp > 30f)
        host.click("渐变")
        idle(300)
        host.click("青蓝")
        val preset = GradientPresets.all.first { it.name == "青蓝" }.spec
        idle(1000)
        // Saving can lag behind the click, so the test polls the stored layout until it shows the
        // preset.
        waitUntil { LayoutRepository.loadLayout(context).widgets.singleOrNull()?.style?.gradient == preset }
        val saved = LayoutRepository.loadLayout(context).widgets.single()
        // The radius is stored in px: the dp shown, times density 2 (xhdpi).
        assertEquals(shownDp, Math.round(saved.style.cornerRadius / 2f).toFloat())
        // Choosing a gradient leaves no solid background colour in the saved style.
        assertNull(saved.style.bgColor)
    }

    @Test
    fun tappingAnAppWidgetStartsTheApp() {
        val main = installApp("com.example.notes")
        saveLayout(centred(WidgetType.APP, "pkg" to "com.example.notes", "label" to "笔记"))
        val host = startMain().host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        idle(500)
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component)
    }

    /** Where the app can't switch Bluetooth itself (Android 13 on), the tile opens the system's panel. */
    @Test
    fun tappingTheBluetoothTileOpensTheBluetoothPanel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        saveLayout(centred(WidgetType.BLUETOOTH))
        val host = startMain().host
        agreeToTerms(host)
        host.tap(host.width / 2f, host.height / 2f)
        idle(500)
        assertEquals("android.settings.panel.action.BLUETOOTH", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action)
    }

    @Test
    fun jsonDotPathReadsKeysAndIndexesAndMissesGiveNull() {
        val json = """{"data":{"items":[{"t":"a"},{"t":"b"}],"n":3,"o":{"k":1}}}"""
        // A numeric segment indexes an array, so "1" picks the second item, {"t":"b"}.
        assertEquals("b", jsonDotPath(json, "data.items.1.t"))
        assertEquals("3", jsonDotPath(json, "data.n"))
        // An object at the path comes back as its JSON text.
        assertEquals("""{"k":1}""", jsonDotPath(json, "data.o"))
        assertNull(jsonDotPath(json, "data.items.5.t"))
        assertNull(jsonDotPath(json, "data.missing"))
    }

    @Test
    fun refreshIntervalIsClampedAndOnlyHttpUrlsAreFetched() {
        // The argument is in minutes: 0 is raised to 1 minute, 1000 is capped at 120 minutes, and
        // 5 passes through unchanged.
        assertEquals(60_000L, netRefreshMillis(0))
        assertEquals(120 * 60_000L, netRefreshMillis(1000))
        assertEquals(5 * 60_000L, netRefreshMillis(5))
        // runCatching keeps the thrown exception as a value, so the check can test its type
        // instead of the test failing.
        val refused = runMain { runCatching { fetchNetText("file:///etc/hostname", null) } }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }
}
