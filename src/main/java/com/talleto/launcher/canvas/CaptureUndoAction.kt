/*
 * Records one undo checkpoint as a no-argument function: invoke captures the widgets, dock bars
 * and recycle bin with captureLayoutState and passes that capture to pushUndoBefore.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class CaptureUndoAction(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The capture is an argument, so it is taken before pushUndoBefore runs and reflects the
        // layout at call time.
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
    }
}
