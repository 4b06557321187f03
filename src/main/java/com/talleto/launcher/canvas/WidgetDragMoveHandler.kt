/*
 * Expands one drag-move event into a group move. Each call widens the pointer widget's id to the
 * set being dragged, then passes that set, the offset and the pointer id to moveWidgetsBy along
 * with all the shared layout and selection state it was given. It keeps no state of its own and
 * expects draggingIds to have been filled when the drag started.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Implements the (String, Offset) -> Unit function type, so an instance can be handed over
 * directly as a drag-move callback.
 */
internal class WidgetDragMoveHandler(
    private val draggingIds: MutableState<Set<String>>,
    private val density: Density,
    private val viewport: MutableState<ViewportState>,
    private val settings: LauncherSettings,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>
) : (String, Offset) -> Unit {

    override fun invoke(id: String, offset: Offset) {
        // Move every dragged widget, always including the one under the pointer
        val ids = draggingIds.value + id
        // With draggingIds {a, b} and a drag on a, ids is {a, b}; with draggingIds empty it is
        // just {a}. The pointer id is also passed on its own as the last argument.
        moveWidgetsBy(
            density, viewport, settings, widgets, dockBars, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, recycleBin,
            widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId,
            editMode, selectedBarId, selectedDockItem, placement, draggingIds,
            ids, offset, id
        )
    }
}
