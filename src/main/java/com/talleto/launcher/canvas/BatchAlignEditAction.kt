/*
 * Runs one batch alignment on the canvas when invoked with a CanvasEditState, handing the op,
 * context, view, density and viewport to applyBatchAlign. It also builds an
 * AlignUndoSnapshotAction over the layout and undo states, which applyBatchAlign can call to
 * record undo. The edit state comes with each call, while everything else is fixed at
 * construction.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

internal class BatchAlignEditAction(
    private val op: BatchAlignOp,
    private val context: Context,
    private val view: View,
    private val density: Density,
    private val viewport: MutableState<ViewportState>,
    private val widgets: MutableState<List<com.talleto.launcher.data.WidgetData>>,
    private val dockBars: MutableState<List<com.talleto.launcher.data.DockBarData>>,
    private val recycleBin: MutableState<List<com.talleto.launcher.data.RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : (CanvasEditState) -> Unit {
    override fun invoke(runEdit: CanvasEditState) {
        // The undo snapshot is taken by applyBatchAlign right before it changes the layout.
        runEdit.applyBatchAlign(
            op,
            context,
            view,
            density,
            viewport,
            AlignUndoSnapshotAction(
                widgets,
                dockBars,
                recycleBin,
                undoRedo,
                canUndo,
                canRedo,
            ),
        )
    }
}
