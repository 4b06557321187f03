/*
 * Deletes one dock bar as an undoable step and closes its property panel. The undo entry is pushed
 * first, then the bar is filtered out by id.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class RemoveDockBarAction(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val bar: DockBarData,
    private val barPropertyId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Runs before dockBars is reassigned, so the pushed undo state is built from the layout
        // that still contains the bar.
        pushUndoBefore(
            undoRedo,
            canUndo,
            canRedo,
            captureLayoutState(widgets, dockBars, recycleBin)
        )
        val db = dockBars.value
        // Removes every bar with a matching id. If none matches, the list is unchanged.
        dockBars.value = db.filter { it.id != bar.id }
        barPropertyId.value = null
    }
}
