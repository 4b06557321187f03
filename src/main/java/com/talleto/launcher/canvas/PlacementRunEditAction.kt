/*
 * Performs the placement of a payload as an edit at a given position. Each invocation hands
 * runEdit twenty selection, layout and UI states, including the placement state itself, guides,
 * pinch base sizes and the drop target, along with a WidgetPlacementEdit built from the payload
 * and the position.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * widgets, dockBars and recycleBin are passed both to runEdit and to the WidgetPlacementEdit, so
 * both act on the same state objects. context, density, view, scope, undoRedo, canUndo and canRedo
 * reach only the edit, and payload is read only when the edit is built, never by runEdit.
 */
internal class PlacementRunEditAction(
    private val payload: PlacementPayload,
    private val context: Context,
    private val density: Density,
    private val view: View,
    private val scope: CoroutineScope,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
) : (Offset) -> Unit {
    /**
     * Besides the payload and position, the edit receives the undo stack with its canUndo and
     * canRedo flags. runEdit never sees that stack, so any undo entry for this placement must come
     * through the edit object.
     */
    override fun invoke(pos: Offset) {
        // A new WidgetPlacementEdit is built on every call so it carries this call's pos, the
        // world point the widget is centred on. Undo,
        // persistence and layout state go to the callback, and selection and UI state go to
        // runEdit directly.
        runEdit(widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement, WidgetPlacementEdit(payload, pos, context, density, view, scope, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo))
    }
}
