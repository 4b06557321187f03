/*
 * Private callable that captures widgets, dock bars and recycle bin into one snapshot and passes
 * it to pushUndoBefore with the undo stack and its canUndo and canRedo states.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

private class PushUndoBeforeAction(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The snapshot is taken at each invocation, so it holds the states' values at call time
        // rather than at construction.
        pushUndoBefore(
            undoRedo,
            canUndo,
            canRedo,
            captureLayoutState(widgets, dockBars, recycleBin),
        )
    }
}
