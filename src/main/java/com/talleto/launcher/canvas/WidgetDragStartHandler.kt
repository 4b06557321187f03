/*
 * Sets up a widget drag: it saves an undo snapshot, picks the dragged group from the batch
 * selection and multi-select mode, and closes the property panel.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class WidgetDragStartHandler(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val draggingIds: MutableState<Set<String>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(id: String) {
        // The snapshot covers widgets, dock bars and recycle bin as they stand before the drag
        // moves anything.
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
        // A widget already in the batch drags the whole batch in any mode: with batch {a, b}, a
        // drag on a gives draggingIds {a, b}.
        if (id in batchSelectedIds.value) {
            draggingIds.value = batchSelectedIds.value
        } else if (multiSelectMode.value) {
            batchSelectedIds.value = batchSelectedIds.value + id
            draggingIds.value = batchSelectedIds.value + id
        } else {
            draggingIds.value = setOf(id)
            batchSelectedIds.value = emptySet()
            selectedId.value = id
            // Clear child selection when a top-level widget is dragged
            selectedChildId.value = null
        }
        propertyOpen.value = false
    }
}
