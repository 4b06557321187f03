/*
 * Starts a widget resize by marking the widget as resizing and recording the layout as it stands,
 * for undo.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class WidgetResizeStartAction(private val resizingId: MutableState<String?>, private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val undoRedo: UndoRedoStack, private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>) : (String) -> Unit {
    /**
     * The snapshot of widgets, dock bars and recycle bin is taken before any resize step runs, so
     * undoing returns the layout from before the resize.
     */
    override fun invoke(id: String) { resizingId.value = id; pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin)) }
}
