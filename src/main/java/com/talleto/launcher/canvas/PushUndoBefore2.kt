/*
 * Records an undo snapshot of widgets, dock bars and recycle bin each time it is called.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** Same pre-mutation snapshot as [PushUndoBefore]. */
internal class PushUndoBefore2(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The layout is captured when invoke runs, not at construction, so it has to be called
        // before the change it should undo.
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
    }
}
