/*
 * Finds the screen rectangle for an id. Pinned widgets are checked first, then dock bar items, and
 * null is returned when neither holds the id. Each dock item's slot comes from dockItemSlot,
 * offset by the bar's origin.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING
import com.talleto.launcher.dock.dockItemSlot

/** 按 id 解析已固定构件或 Dock 项的屏幕矩形，找不到时返回 null。 */
internal class WidgetRectResolver(
    private val widgets: MutableState<List<WidgetData>>,
    private val view: View,
    private val density: Density,
    private val dockBars: MutableState<List<DockBarData>>,
) : (String) -> Rect? {

    override fun invoke(id: String): Rect? {
        // The first pinned match wins, and unpinned widgets with the same id are skipped. Width
        // and height are added as pixels.
        widgets.value.firstOrNull { it.id == id && it.pinned }?.let { w ->
            val px = w.pinXRatio * view.width
            val py = w.pinYRatio * view.height
            return Rect(px, py, px + w.width, py + w.height)
        }
        dockBars.value.forEach { bar ->
            val idx = bar.items.indexOfFirst { it.id == id }
            // This bar does not hold the id, so the loop moves on to the next bar.
            if (idx < 0) return@forEach
            // The item size is clamped to 28–96 dp, so a stored 120 becomes 96 dp.
            val sz = with(density) { bar.itemSize.coerceIn(28f, 96f).dp.toPx() }
            val sp = with(density) { DOCK_ITEM_SPACING.toPx() }
            val pd = with(density) { DOCK_BAR_PADDING.toPx() }
            val n = bar.items.size
            // Example with 3 items, sz 48, sp 8, pd 12: 3×48 + 2×8 + 2×12 = 184 px along the bar.
            val baseMain = n * sz + (n - 1).coerceAtLeast(0) * sp + 2 * pd
            val baseCross = 2 * pd + sz
            // Whether the bar counts as pinned depends only on widthPx being set, not heightPx.
            val pinned = bar.widthPx != null
            // A stored size wins. Otherwise a horizontal bar uses the main length for width and
            // the cross length for height, and each side is at least 24 px.
            val rw0 = (bar.widthPx ?: if (bar.horizontal) baseMain else baseCross)
                .coerceAtLeast(24f)
            val rh0 = (bar.heightPx ?: if (bar.horizontal) baseCross else baseMain)
                .coerceAtLeast(24f)
            val slot = dockItemSlot(idx, n, bar.horizontal, sz, sp, pd, rw0, rh0, pinned)
            val x0 = bar.xRatio * view.width
            val y0 = bar.yRatio * view.height
            return Rect(x0 + slot.x, y0 + slot.y, x0 + slot.x + slot.w, y0 + slot.y + slot.h)
        }
        // Neither a pinned widget nor any dock item matched the id.
        return null
    }
}
