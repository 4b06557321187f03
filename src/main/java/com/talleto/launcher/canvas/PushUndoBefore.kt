package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Captures the pre-mutation snapshot before a canvas edit, so the matching
 * undo restores the prior disposition.
 */
internal class PushUndoBefore(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The layout is captured when this runs, not at construction, so running it after the
        // mutation would make undo bring back the edited layout.
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
    }
}
