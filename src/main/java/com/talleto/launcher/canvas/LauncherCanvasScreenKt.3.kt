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

private fun settleWidgets(
    pendingTarget: MutableState<String?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    guides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    hoverTarget: MutableState<String?>,
    dragTarget: MutableState<String?>,
    dropTarget: MutableState<String?>,
    isDragging: MutableState<Boolean>,
    previousWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    activePointer: MutableState<Int>,
    lastX: MutableState<Float>,
    lastY: MutableState<Float>,
    editTarget: MutableState<String?>,
    editSource: MutableState<String?>,
    hasChanges: MutableState<Boolean>,
    menuTarget: MutableState<String?>,
    menuSource: MutableState<String?>,
    pendingPlacement: MutableState<PlacementPayload?>,
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    ids: Set<String>,
) {
    // A pending folder merge replaces the normal settle.
    val folderTarget = readPendingTarget(pendingTarget)
    // The pending target is cleared before branching, so it is consumed exactly once whether or
    // not a merge follows.
    writePendingTarget(pendingTarget, null)
    if (folderTarget != null) {
        runEdit(
            widgets, dockBars, guides, selectedIds, hoverTarget, dragTarget, dropTarget, isDragging, previousWidgets,
            recycleBin, activePointer, lastX, lastY, editTarget, pendingTarget, editSource, hasChanges, menuTarget,
            menuSource, pendingPlacement,
        ) { mergeIntoFolder(folderTarget, ids) }
        // Returning here skips settleWidget, so widgets merged into a folder are not also settled.
        return
    }
    // Only a single-id drag is settled; multi-selections keep their dropped positions, and an
    // empty set does nothing.
    if (ids.size == 1) settleWidget(density, viewport, settings, widgets, ids.first())
}

private fun menuAdjustStart(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
) {
    // Snapshot the layout for undo when a menu adjustment starts.
    pushUndoBefore(undoStack, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
}
