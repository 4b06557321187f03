/*
 * Applies one resize step to a widget from a handle drag. Each invocation wraps a resizeWidgetBy
 * call for the given id, corner and offset in runEdit. runEdit receives the editor's state holders
 * for widgets, dock bars, guides, selection, the recycle bin, the pinch values and placement.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Keeps density only to pass it to resizeWidgetBy alongside the delta. Unlike the drag-end action,
 * it holds no viewport or settings.
 */
internal class WidgetResizeAction(private val density: Density, private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>, private val guides: MutableState<List<AlignGuide>>, private val batchSelectedIds: MutableState<Set<String>>, private val selectedId: MutableState<String?>, private val selectedChildId: MutableState<String?>, private val eventEditTrigger: MutableState<String?>, private val propertyOpen: MutableState<Boolean>, private val exitingWidgets: MutableState<List<WidgetData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val widgetPinchDir: MutableState<Int>, private val widgetPinchBaseW: MutableState<Float>, private val widgetPinchBaseH: MutableState<Float>, private val enteringId: MutableState<String?>, private val dropTargetId: MutableState<String?>, private val openFolderId: MutableState<String?>, private val editMode: MutableState<Boolean>, private val selectedBarId: MutableState<String?>, private val selectedDockItem: MutableState<String?>, private val placement: MutableState<PlacementPayload?>) : (String, HandleCorner, Offset) -> Unit {
    /**
     * The resize runs as the block given to runEdit, so it happens inside whatever runEdit does
     * around an edit rather than straight on the state.
     */
    override fun invoke(id: String, corner: HandleCorner, delta: Offset) { runEdit(widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement) { resizeWidgetBy(id, corner, delta, density) } }
}
