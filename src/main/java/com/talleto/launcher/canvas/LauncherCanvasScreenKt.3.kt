/*
 * Helpers for the launcher canvas that change Compose state holding widgets and dock bars. Ending
 * a widget drag either merges the dragged ids into a pending folder target or settles a lone
 * widget. Nudges move a widget by offsets divided by the viewport scale. The dock-bar menu helpers
 * share one size formula (icons, spacing, padding, floored at 24 px). They move or resize a bar
 * while keeping 24 px on screen, and store its position as fractions of the view size so it tracks
 * the view's dimensions.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING
import com.talleto.launcher.dock.DockItemSlotRect
import com.talleto.launcher.dock.dockItemSlot

/** Dock-bar menu: whole-bar geometry (distinct from per-item editing). */
private fun menuBarNudge(
    view: View,
    dockBars: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    density: Density,
    dx: Float,
    dy: Float,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == readSelectedId(selectedId) } ?: return
    // Floors of 1 keep the later ratio division from dividing by zero before the view is measured.
    val canvasWidth = view.width.toFloat().coerceAtLeast(1f)
    val canvasHeight = view.height.toFloat().coerceAtLeast(1f)
    val (width, height) = dockBarMenuSize(density, bar)
    val minVisible = 24f
    // The clamp keeps minVisible pixels of the bar on screen; with a 1080 px canvas and a 240 px
    // bar, left ranges from −216 to 1056.
    val left = (bar.xRatio * canvasWidth + dx).coerceIn(-(width - minVisible), canvasWidth - minVisible)
    val top = (bar.yRatio * canvasHeight + dy).coerceIn(-(height - minVisible), canvasHeight - minVisible)
    writeDockBars(dockBars, readDockBars(dockBars).map {
        // Position is stored back as fractions of the canvas, not pixels.
        if (it.id == bar.id) it.copy(xRatio = left / canvasWidth, yRatio = top / canvasHeight) else it
    })
}

private fun menuBarResize(
    density: Density,
    view: View,
    dockBars: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    widthDp: Float?,
    heightDp: Float?,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == readSelectedId(selectedId) } ?: return
    // A null dimension keeps the bar's current size, its custom size if set and its natural size
    // otherwise.
    val newWidth = widthDp?.let { with(density) { Dp(it).toPx() } }
    val newHeight = heightDp?.let { with(density) { Dp(it).toPx() } }
    // Sizes are clamped between 24 and 4000 dp, converted to pixels.
    val minPx = with(density) { Dp(24f).toPx() }
    val maxPx = with(density) { Dp(4000f).toPx() }
    val (naturalWidth, naturalHeight) = dockBarMenuSize(density, bar)
    val width = (newWidth ?: naturalWidth).coerceIn(minPx, maxPx)
    val height = (newHeight ?: naturalHeight).coerceIn(minPx, maxPx)
    val canvasWidth = view.width.toFloat().coerceAtLeast(1f)
    val canvasHeight = view.height.toFloat().coerceAtLeast(1f)
    // Position is re-clamped with the new size so a resized bar still keeps 24 px visible.
    val left = (bar.xRatio * canvasWidth).coerceIn(-(width - 24f), canvasWidth - 24f)
    val top = (bar.yRatio * canvasHeight).coerceIn(-(height - 24f), canvasHeight - 24f)
    writeDockBars(dockBars, readDockBars(dockBars).map {
        // Both dimensions are always written, so after any resize the bar carries explicit widthPx
        // and heightPx.
        if (it.id == bar.id) it.copy(
            xRatio = left / canvasWidth,
            yRatio = top / canvasHeight,
            widthPx = width,
            heightPx = height,
        ) else it
    })
}

private fun reorderDockItem(
    dockBars: MutableState<List<DockBarData>>,
    dockId: String,
    itemId: String,
    targetIndex: Int,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == dockId } ?: return
    val fromIndex = bar.items.indexOfFirst { it.id == itemId }
    if (fromIndex < 0) return
    // Out-of-range targets are clamped; with 3 items a target of 5 becomes 2.
    val clamped = targetIndex.coerceIn(0, bar.items.size - 1)
    // A move onto its own slot returns early and leaves the state unwritten.
    if (fromIndex == clamped) return
    val items = bar.items.toMutableList()
    // Insertion happens in the shortened list, so moving index 0 to 2 in [a, b, c] gives [b, c,
    // a].
    val moved = items.removeAt(fromIndex)
    items.add(clamped, moved)
    writeDockBars(dockBars, readDockBars(dockBars).map { if (it.id == dockId) it.copy(items = items) else it })
}
