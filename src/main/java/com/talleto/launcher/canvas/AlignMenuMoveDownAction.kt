/*
 * Asks a CanvasEditState to reorder the widgets whose ids are in alignScopeIds in z-order, using
 * the direction "DOWN". It implements the function type, so an instance can be passed wherever a
 * (CanvasEditState) -> Unit is expected.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class AlignMenuMoveDownAction(
    private val alignScopeIds: Set<String>,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>,
) : Function1<CanvasEditState, Unit> {
    override fun invoke(runEdit: CanvasEditState) {
        // Each call builds a new undo callback over the same state holders. Any snapshot it takes
        // therefore shows the layout at the moment the callback runs.
        runEdit.moveWidgetsZOrder(alignScopeIds, "DOWN",
            AlignMenuPushUndoDownAction(widgetsDelegate, dockBarsDelegate, recycleBinDelegate,
                undoRedo, canUndoDelegate, canRedoDelegate))
    }
}
