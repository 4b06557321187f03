package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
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
import com.talleto.launcher.startMain
import com.talleto.launcher.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class EditingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun widget(id: String, x: Float, y: Float) = WidgetData(
        id = id, type = WidgetType.BUTTON, x = x, y = y, width = 200f, height = 120f, label = id,
        style = WidgetStyle.defaultFor(WidgetType.BUTTON),
    )

    /** Two widgets apart from each other; the canvas origin is at the centre of the screen. */
    private fun start(): ComposeHost {
        LayoutRepository.saveLayout(context, CanvasLayout(LayoutRepository.LAYOUT_VERSION, listOf(widget("甲", -300f, -500f), widget("乙", 40f, 200f))))
        val host = startMain().host
        agreeToTerms(host)
        idle(500)
        // Long-press on empty canvas: edit mode.
        host.hold(host.width / 2f, host.height - 200f)
        return host
    }

    private fun ComposeHost.drag(from: Offset, by: Offset) {
        press(from.x, from.y)
        idle(50)
        for (i in 1..10) {
            move(from.x + by.x * i / 10, from.y + by.y * i / 10)
            idle(16)
        }
        release(from.x + by.x, from.y + by.y)
        idle(300)
    }

    /** The saved widget; null while the layout file is being written. */
    private fun saved(id: String) = LayoutRepository.loadLayout(context).widgets.firstOrNull { it.id == id }

    /** The screen point of a world point, with the viewport at its home position. */
    private fun ComposeHost.screen(x: Float, y: Float) = Offset(width / 2f + x, height / 2f + y)

    @Test
    fun aDraggedWidgetSnapsToTheGridAndIsSaved() {
        val host = start()
        host.drag(host.screen(-200f, -440f), Offset(57f, 33f))
        // Saved half a second after the change; the grid step is 8 dp, 16 px at density 2.
        idle(1000)
        var found: WidgetData? = null
        waitUntil { found = saved("甲"); found.let { it != null && it.x != -300f } }
        val moved = found!!
        assertEquals(0f, moved.x % 16f, 0f)
        assertEquals(0f, moved.y % 16f, 0f)
        assertTrue(moved.x > -300f && moved.y > -500f)
        // Undo puts it back, redo moves it again; each is saved.
        host.click("撤销")
        idle(1000)
        waitUntil { saved("甲").let { it?.x == -300f && it.y == -500f } }
        host.click("重做")
        idle(1000)
        waitUntil { saved("甲") == moved }
    }

    @Test
    fun copyAndPasteMakeASecondWidgetWithANewId() {
        val host = start()
        val at = host.screen(-200f, -440f)
        host.tap(at.x, at.y)
        idle(500)
        host.click("复制")
        idle(500)
        // The preview follows the tap, and the copy is centred on the tapped canvas point.
        val target = host.screen(0f, 0f)
        host.tap(target.x, target.y)
        idle(1000)
        var found: WidgetData? = null
        waitUntil { found = LayoutRepository.loadLayout(context).widgets.singleOrNull { it.id != "甲" && it.id != "乙" }; found != null }
        val copy = found!!
        assertEquals("甲", copy.label)
        assertEquals(-100f, copy.x, 1f)
        assertEquals(-60f, copy.y, 1f)
    }

    @Test
    fun alignLeftGivesTwoSelectedWidgetsTheSameX() {
        val host = start()
        host.click("多选")
        idle(300)
        for (p in listOf(host.screen(-200f, -440f), host.screen(140f, 260f))) {
            host.tap(p.x, p.y)
            idle(300)
        }
        host.click("对齐")
        idle(300)
        host.click("左对齐")
        idle(1000)
        // Both left edges at the leftmost one; the tops stay.
        waitUntil { saved("乙")?.x == -300f && saved("乙")?.y == 200f && saved("甲")?.x == -300f }
    }

    @Test
    fun deletingFromThePropertySheetMovesTheWidgetToTheRecycleBin() {
        val host = start()
        val at = host.screen(140f, 260f)
        host.hold(at.x, at.y)
        idle(200)
        host.click("删除组件")
        idle(1000)
        waitUntil { LayoutRepository.loadRecycleBin(context).any { it.widget.id == "乙" } }
        waitUntil { LayoutRepository.loadLayout(context).widgets.none { it.id == "乙" } }
    }

    @Test
    fun batchDeletingAShapeWithItsSelectedChildBinsTheChildOnce() {
        val shape = widget("框", 0f, 0f).copy(type = WidgetType.SHAPE)
        val edit = CanvasEditState(widgets = listOf(shape, widget("甲", 20f, 20f).copy(parentShapeId = "框")))
        edit.deleteWidgetsBatch(setOf("框", "甲"), {}, {})
        assertEquals(listOf("框", "甲"), edit.recycleBin.map { it.widget.id })
    }

    @Test
    fun aGuideAlignsItsAxisAndTheOtherAxisSnapsToTheGrid() {
        val other = listOf(widget("o", 100f, 0f))
        // Left edges 3 px apart: x follows the guide, y snaps to the 16 px grid.
        val guided = computeSnapAndGuides(97f, 205f, 50f, 50f, other, 16f, 10f, true, true)
        assertEquals(100f, guided.x)
        assertEquals(208f, guided.y)
        assertEquals(listOf(AlignGuide(true, 100f)), guided.guides)
        // Without guides both axes snap; without snap and guides nothing moves.
        assertEquals(96f, computeSnapAndGuides(97f, 205f, 50f, 50f, other, 16f, 10f, true, false).x)
        assertEquals(97f, computeSnapAndGuides(97f, 205f, 50f, 50f, other, 16f, 10f, false, false).x)
    }

    @Test
    fun droppingOnAnAppMakesAFolderAndOnAFolderJoinsIt() {
        val app = { id: String -> WidgetData(id = id, type = WidgetType.APP, x = 0f, y = 0f, width = 100f, height = 100f, packageName = "p.$id") }
        val edit = CanvasEditState(widgets = listOf(app("a"), app("b"), app("c")))
        edit.mergeIntoFolder("a", listOf("b"))
        val folder = edit.widgets.single { it.type == WidgetType.FOLDER }
        assertEquals(listOf("a", "b"), folder.children.map { it.id })
        assertEquals(setOf(folder.id, "c"), edit.widgets.map { it.id }.toSet())
        edit.mergeIntoFolder(folder.id, listOf("c"))
        assertEquals(listOf("a", "b", "c"), edit.widgets.single().children.map { it.id })
        // A folder is never put into another one.
        val two = CanvasEditState(widgets = listOf(app("x"), folder.copy(id = "f2")))
        two.mergeIntoFolder("x", listOf("f2"))
        assertEquals(2, two.widgets.size)
        // In a dock bar the target cell becomes the folder in place.
        val dock = CanvasEditState(dockBars = listOf(DockBarData(id = "bar", items = listOf(app("d"), app("e"), app("g")))))
        dock.mergeDockCells("bar", "g", "d") {}
        assertEquals(listOf("d", "e"), dock.dockBars.single().items.map { it.id })
        assertEquals(listOf("d", "g"), dock.dockBars.single().items.first().children.map { it.id })
    }
}
