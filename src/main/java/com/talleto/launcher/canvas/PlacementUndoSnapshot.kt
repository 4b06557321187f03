/*
 * Callback that captures the current widgets, dock bars and recycle bin, then pushes that state
 * onto the undo stack as the state before a placement.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 放置模式内记录撤销快照。 */
internal class PlacementUndoSnapshot(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The capture runs on each invoke rather than at construction, so it records the layout as
        // of the callback.
        pushUndoBefore(
            undoRedo,
            canUndo,
            canRedo,
            captureLayoutState(widgets, dockBars, recycleBin),
        )
    }
}
