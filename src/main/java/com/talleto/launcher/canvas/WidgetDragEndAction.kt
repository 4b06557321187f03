/*
 * Completes a widget drag. When a widget is released, the ids still marked as dragging and the
 * released id are merged into one set. That set goes to settleWidgets together with the editor's
 * shared state holders, the density, the viewport and the settings. The dragging set and the
 * alignment guides are reset only after settleWidgets returns, so the merged set is already built
 * before draggingIds is emptied.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Implements (String) -> Unit, so an instance can be passed wherever a drop callback taking a
 * widget id is expected. draggingIds is read here but is not itself handed to settleWidgets. For
 * example, dragging {a, b} and releasing b gives {a, b}, because the set drops the duplicate,
 * while releasing c gives {a, b, c}.
 */
internal class WidgetDragEndAction(private val draggingIds: MutableState<Set<String>>, private val dropTargetId: MutableState<String?>, private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>, private val guides: MutableState<List<AlignGuide>>, private val batchSelectedIds: MutableState<Set<String>>, private val selectedId: MutableState<String?>, private val selectedChildId: MutableState<String?>, private val eventEditTrigger: MutableState<String?>, private val propertyOpen: MutableState<Boolean>, private val exitingWidgets: MutableState<List<WidgetData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val widgetPinchDir: MutableState<Int>, private val widgetPinchBaseW: MutableState<Float>, private val widgetPinchBaseH: MutableState<Float>, private val enteringId: MutableState<String?>, private val openFolderId: MutableState<String?>, private val editMode: MutableState<Boolean>, private val selectedBarId: MutableState<String?>, private val selectedDockItem: MutableState<String?>, private val placement: MutableState<PlacementPayload?>, private val density: Density, private val viewport: MutableState<ViewportState>, private val settings: LauncherSettings) : (String) -> Unit {
    // Settles every dragged widget plus the released one, then clears drag state and guides.
    override fun invoke(id: String) { settleWidgets(dropTargetId, widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, openFolderId, editMode, selectedBarId, selectedDockItem, placement, density, viewport, settings, draggingIds.value + id); draggingIds.value = emptySet(); guides.value = emptyList() }
}
