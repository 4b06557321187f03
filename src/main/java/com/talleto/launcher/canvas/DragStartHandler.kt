/*
 * Starts a drag of one widget. It first pushes a snapshot of widgets, dock bars and recycle bin
 * onto the undo stack. It then adds the id to the batch selection, marks the batch plus the id as
 * dragging, and closes the property panel.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class DragStartHandler(
    private val widgetsState: MutableState<List<WidgetData>>,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val batchSelectedIdsState: MutableState<Set<String>>,
    private val draggingIdsState: MutableState<Set<String>>,
    private val propertyOpenState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // The snapshot is taken at drag start, before any position changes, so an undo goes back
        // to the layout from before the drag.
        pushUndoBefore(
            undoRedo, canUndoState, canRedoState,
            captureLayoutState(widgetsState, dockBarsState, recycleBinState)
        )
        setBatchSelectedIds(batchSelectedIdsState, getBatchSelectedIds(batchSelectedIdsState) + id)
        // The dragging set is the batch set plus the id. For example, a batch of {a} with id b
        // gives {a, b}.
        setDraggingIds(draggingIdsState, getBatchSelectedIds(batchSelectedIdsState) + id)
        setPropertyOpen(propertyOpenState, false)
    }
}
