/*
 * Adapts mergeDockCells to the (CanvasEditState) -> Unit form that runEdit is given, fixing the
 * bar and cell ids at construction. Each call builds a fresh PushUndoSnapshot from the layout and
 * undo delegates. When, or whether, to run that snapshot is left to mergeDockCells.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 在编辑态上合并两个 Dock 格，合并前先压入撤销快照。 */
internal class MergeDockCellsEdit(
    private val barId: String,
    private val draggedId: String,
    private val targetId: String,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>
) : (CanvasEditState) -> Unit {
    override fun invoke(editState: CanvasEditState) {
        // The snapshot reads widgets, dock bars and recycle bin when it is invoked, not when it is
        // built here.
        editState.mergeDockCells(
            barId,
            draggedId,
            targetId,
            PushUndoSnapshot(
                widgetsDelegate = widgetsDelegate,
                dockBarsDelegate = dockBarsDelegate,
                recycleBinDelegate = recycleBinDelegate,
                undoRedo = undoRedo,
                canUndoDelegate = canUndoDelegate,
                canRedoDelegate = canRedoDelegate
            )
        )
    }
}
