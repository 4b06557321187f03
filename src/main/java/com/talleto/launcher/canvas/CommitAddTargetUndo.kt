package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** Pushes an undo checkpoint of the current layout (widgets, dock bars, recycle bin). */
internal fun commitAddTargetUndo(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedoStack: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
): () -> Unit = {
    pushUndoBefore(
        undoRedoStack,
        canUndo,
        canRedo,
        captureLayoutState(widgets, dockBars, recycleBin),
    )
}
