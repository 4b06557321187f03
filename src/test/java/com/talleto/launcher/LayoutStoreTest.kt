/*
 * Checks that LayoutRepository writes a desktop layout to its JSON file and reads it back
 * unchanged, and that loading the recycle bin drops expired entries. sampleLayout builds one fixed
 * layout with a nested folder child, an image file reference and a dock bar, and SkinsTest reuses
 * it for export. Both tests work in the Robolectric application's files directory. The first
 * assertion expects that no layout has been saved yet.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A desktop with text, a folder holding an app, an image, a button and a dock bar. */
fun sampleLayout(): CanvasLayout {
    // Fills in the fields the tests never vary: every widget sits at y = 20 in a 120 by 60 box
    // with its type's default style. Only the type, z, x and the optional label, package, image
    // and children differ.
    fun w(type: WidgetType, z: Int, x: Float, label: String? = null, pkg: String? = null, image: String? = null,
          children: List<WidgetData> = emptyList()) =
        WidgetData(type = type, x = x, y = 20f, width = 120f, height = 60f, z = z, label = label, packageName = pkg,
            imageFileName = image, style = WidgetStyle.defaultFor(type), children = children)
    // The widgets are listed in the same order as their z values, 0 to 3. The read-back equality
    // compares this whole tree, down to the folder's child and the dock item.
    return CanvasLayout(
        LayoutRepository.LAYOUT_VERSION,
        listOf(
            w(WidgetType.TEXT, 0, 10f, label = "你好"),
            w(WidgetType.FOLDER, 1, 200f, label = "工具", children = listOf(w(WidgetType.APP, 0, 0f, pkg = "com.a"))),
            w(WidgetType.IMAGE, 2, 400f, image = "img_photo.jpg"),
            w(WidgetType.BUTTON, 3, 600f, label = "Go"),
        ),
        listOf(DockBarData(items = listOf(w(WidgetType.APP, 0, 0f, pkg = "com.b")))),
    )
}

@RunWith(RobolectricTestRunner::class)
class LayoutStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun layoutIsReadBackAsSaved() {
        // When no layout file exists, loading returns an empty layout stamped with the current
        // LAYOUT_VERSION and does not fail.
        assertEquals(CanvasLayout(LayoutRepository.LAYOUT_VERSION, emptyList()), LayoutRepository.loadLayout(context))
        val saved = sampleLayout()
        LayoutRepository.saveLayout(context, saved)
        // This pins the storage location to canvas_layout.json, directly under filesDir.
        assertTrue(File(context.filesDir, "canvas_layout.json").isFile)
        assertEquals(saved, LayoutRepository.loadLayout(context))
    }

    @Test
    fun recycleBinDropsEntriesOlderThanSevenDaysWithTheirImages() {
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // The image file must exist before the bin is saved, so that the test can show that expiry
        // deletes it.
        assertTrue(LayoutRepository.saveWidgetImageFile(context, "old.jpg", byteArrayOf(1, 2, 3)))
        val old = WidgetData(type = WidgetType.IMAGE, x = 0f, y = 0f, width = 10f, height = 10f, imageFileName = "old.jpg",
            style = WidgetStyle.defaultFor(WidgetType.IMAGE))
        val fresh = WidgetData(type = WidgetType.TEXT, x = 0f, y = 0f, width = 10f, height = 10f, label = "keep")
        // The two entries are 8 days and 6 days old, one on each side of the seven-day cutoff.
        // Only the 6-day text entry should survive the load.
        LayoutRepository.saveRecycleBin(context, listOf(RecycleBinEntry(old, now - 8 * day), RecycleBinEntry(fresh, now - 6 * day)))

        val bin = LayoutRepository.loadRecycleBin(context)
        assertEquals(listOf("keep"), bin.map { it.widget.label })
        assertEquals(fresh.id, bin.single().widget.id)
        // Removing the expired image widget also removes its picture from widget_images.
        assertFalse(File(context.filesDir, "widget_images/old.jpg").exists())
        // The expired entry is gone from the file too.
        assertEquals(1, org.json.JSONArray(File(context.filesDir, "recycle_bin.json").readText()).length())
    }
}
