/*
 * Works out where on screen the edit menu for the current selection should anchor, then shows
 * WidgetEditMenu there with callbacks built from the shared editor state. Selections are checked
 * in a fixed order: a whole dock bar, a dock item, a child inside a parent shape, then a root
 * widget. The first match yields a screen rect plus the unscaled width and height in dp. When
 * nothing matches, nothing is composed. Every callback receives the same state holders the caller
 * passed in.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

@Composable
internal fun BoxWithConstraintsScope.SelectionEditMenuContent(
    viewport: MutableState<ViewportState>,
    menuBarSelection: DockBarData?,
    density: Density,
    menuSelection: WidgetData?,
    editMenuStepDp: MutableState<Float>,
    selectedDockItem: MutableState<String?>,
    dockBars: MutableState<List<DockBarData>>,
    selectedChildId: MutableState<String?>,
    widgets: MutableState<List<WidgetData>>,
    selectedId: MutableState<String?>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    view: View,
    selectedBarId: MutableState<String?>,
    context: Context,
    pasteSourceId: MutableState<String?>,
    alignMenuOpen: MutableState<Boolean>,
) {
    // Container size in px. Every ratio-based position below is multiplied by it, so xRatio 0.25
    // in a 1080 px wide box gives x 270.
    val containerWeightPx = constraints.maxWidth.toFloat()
    val containerHeightPx = constraints.maxHeight.toFloat()
    val containerCenterPx = Offset(containerWeightPx / 2f, containerHeightPx / 2f)
    val m = viewport.value
    val mi = menuSelection
    // Screen rect of the current selection together with its unscaled size in dp
    val menuTarget: Triple<Rect, Float, Float>? = if (menuBarSelection != null) {
        // Dock bar sizes come back as a pixel pair. The bar's top-left is its ratios times the
        // container size, with no viewport scale applied.
        val size = dockBarMenuSize(density, menuBarSelection)
        val barRect = Rect(
            offset = Offset(
                menuBarSelection.xRatio * containerWeightPx,
                menuBarSelection.yRatio * containerHeightPx,
            ),
            size = Size(size.first, size.second),
        )
        Triple(
            barRect,
            with(density) { size.first.toDp().value },
            with(density) { size.second.toDp().value },
        )
    } else if (selectedDockItem.value != null) {
        // The owning bar is the one whose items include the selected dock item id. If no bar does,
        // or there is no menu selection, no menu is shown.
        val bar = dockBars.value.firstOrNull { dockBar ->
            dockBar.items.any { it.id == selectedDockItem.value }
        }
        if (bar != null && mi != null) {
            val index = bar.items.indexOfFirst { it.id == mi.id }
            // Only the first component of the result is used. Its x and y are offsets from the
            // bar's top-left, so a bar at xRatio 0.1 in a 1000 px box with slot.x 20 puts the slot
            // at x 120.
            val (slot) = dockSlotForMenu(density, bar, mi, index)
            val slotW = slot.w
            val slotH = slot.h
            val slotRect = Rect(
                offset = Offset(
                    bar.xRatio * containerWeightPx + slot.x,
                    bar.yRatio * containerHeightPx + slot.y,
                ),
                size = Size(slotW, slotH),
            )
            Triple(
                slotRect,
                with(density) { slotW.toDp().value },
                with(density) { slotH.toDp().value },
            )
        } else {
            null
        }
    } else if (selectedChildId.value != null) {
        val parent = mi?.parentShapeId?.let { parentId ->
            widgets.value.firstOrNull { it.id == parentId }
        }
        if (mi != null && parent != null) {
            val contentPadding = parent.style.contentPadding
            // Pinned parents are drawn in screen space and are not affected by the viewport zoom
            val parentRenderScale = if (parent.pinned) 1f else m.scale
            // Inner origin of the parent. For an unpinned parent at screen (100, 50) with padding
            // 8 and scale 2, it is (116, 66). A pinned status bar parent starts at x 0 plus
            // padding.
            val inTransform = if (parent.pinned) {
                Offset(
                    (if (!parent.isStatusBarShape) parent.pinXRatio * containerWeightPx else 0f) + contentPadding,
                    parent.pinYRatio * containerHeightPx + contentPadding,
                )
            } else {
                val parentScreen = worldToScreen(m, Offset(parent.x, parent.y), containerCenterPx)
                val scaledPadding = contentPadding * parentRenderScale
                Offset(parentScreen.x + scaledPadding, parentScreen.y + scaledPadding)
            }
            // Child position and size are relative to that origin and scaled the same way, so
            // child x 10 at scale 2 lands at 136.
            val childRect = Rect(
                Offset(
                    inTransform.x + mi.x * parentRenderScale,
                    inTransform.y + mi.y * parentRenderScale,
                ),
                Size(
                    mi.width * parentRenderScale,
                    mi.height * parentRenderScale,
                ),
            )
            // The dp values use the child's unscaled size, so the menu reports the widget's own
            // size rather than its size at the current zoom.
            Triple(
                childRect,
                with(density) { mi.width.toDp().value },
                with(density) { mi.height.toDp().value },
            )
        } else {
            null
        }
    } else if (selectedId.value != null) {
        // Status bar shapes span the whole container width
        val rootWidth = if (mi != null && mi.isStatusBarShape) containerWeightPx else (mi?.width ?: 0f)
        val rootX = if (mi != null && !mi.isStatusBarShape) mi.x else 0f
        // Unpinned roots are mapped from world space and scaled. Width 200 at scale 0.5 gives a
        // 100 px rect, while 200 px is still what gets converted to dp.
        when {
            mi == null -> null
            // Pinned roots take x as a screen coordinate and y from pinYRatio. The rect is at
            // least 24 px each way, but the dp values are not clamped.
            mi.pinned -> Triple(
                Rect(
                    offset = Offset(rootX, mi.pinYRatio * containerHeightPx),
                    size = Size(rootWidth.coerceAtLeast(24f), mi.height.coerceAtLeast(24f)),
                ),
                with(density) { rootWidth.toDp().value },
                with(density) { mi.height.toDp().value },
            )

            else -> Triple(
                Rect(
                    offset = worldToScreen(m, Offset(rootX, mi.y), containerCenterPx),
                    size = Size(m.scale * rootWidth, mi.height * m.scale),
                ),
                with(density) { rootWidth.toDp().value },
                with(density) { mi.height.toDp().value },
            )
        }
    } else {
        // With no selection of any kind, menuTarget is null and the let block below composes
        // nothing.
        null
    }
    menuTarget?.let { (intRect, wDp, hDp) ->
        val menuStep = editMenuStepDp.value
        // Keyed on the state holder, so the same lambda is reused across recompositions until a
        // different MutableState is passed.
        val onStepChange = remember(editMenuStepDp) {
            { next: Float -> editMenuStepDp.value = next }
        }
        // The arrows and the size fields each record one undo step when a session starts; the
        // copy button keeps the selected widget for the paste that follows.
        val onUndo: () -> Unit = SelectionEditMenuAdjust(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo)
        val onMove: (Float, Float) -> Unit = MenuNudgeCallback(
            view, viewport, selectedBarId, dockBars, density, selectedId,
            widgets, selectedChildId, selectedDockItem,
        )
        val onRedo: () -> Unit = MenuAdjustStartCallback(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo)
        val onWidthChange: (Float) -> Unit = MenuResizeFirstCallback(
            density, view, selectedBarId, dockBars, selectedId, widgets,
            viewport, selectedChildId, selectedDockItem,
        )
        val onHeightChange: (Float) -> Unit = MenuResizeSecondCallback(
            density, view, selectedBarId, dockBars, selectedId, widgets,
            viewport, selectedChildId, selectedDockItem,
        )
        val onPaste: () -> Unit = StartWidgetCopyCallback(context, selectedChildId, selectedId, widgets, pasteSourceId, alignMenuOpen)
        // Arguments are positional and must follow WidgetEditMenu's parameter order. The last
        // arguments are the status bar flag and 104 dp converted to px with the current density.
        WidgetEditMenu(
            intRect,
            wDp,
            hDp,
            menuStep,
            onStepChange,
            onUndo,
            onMove,
            onRedo,
            onWidthChange,
            onHeightChange,
            menuSelection?.isStatusBarShape == true,
            with(density) { 104.dp.toPx() },
            onPaste,
        )
    }
}
