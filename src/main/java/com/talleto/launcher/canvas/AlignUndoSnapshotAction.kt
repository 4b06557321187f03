/*
 * Records the current widgets, dock bars and recycle bin as one undo step by capturing their
 * layout and passing it, with the stack and its flags, to pushUndoBefore.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class AlignUndoSnapshotAction(
    private val widgets: MutableState<List<com.talleto.launcher.data.WidgetData>>,
    private val dockBars: MutableState<List<com.talleto.launcher.data.DockBarData>>,
    private val recycleBin: MutableState<List<com.talleto.launcher.data.RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The layout is captured when invoke runs, not when the action is built, so it reflects
        // the state just before the triggering edit.
        pushUndoBefore(
            undoRedo,
            canUndo,
            canRedo,
            captureLayoutState(widgets, dockBars, recycleBin),
        )
    }
}
