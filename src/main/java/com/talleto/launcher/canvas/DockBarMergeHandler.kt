/*
 * Handles a dock-cell merge as a three-argument function. It passes runEdit the shared canvas
 * state holders plus a MergeDockCellsEdit built from the bar, dragged and target ids. That edit
 * carries the layout and undo state needed to build a PushUndoSnapshot callback for
 * mergeDockCells. After runEdit returns, the handler turns off the dock layout flag. The handler
 * keeps no state of its own: every field is a MutableState or the undo stack supplied by the
 * caller, shared with the rest of the canvas.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** Dock 格合并入口：在 [runEdit] 内委托 [mergeDockCells] 并收尾布局态。 */
internal class DockBarMergeHandler(
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>,
    private val guidesDelegate: MutableState<List<AlignGuide>>,
    private val batchSelectedIdsDelegate: MutableState<Set<String>>,
    private val selectedIdDelegate: MutableState<String?>,
    private val selectedChildIdDelegate: MutableState<String?>,
    private val eventEditTriggerDelegate: MutableState<String?>,
    private val propertyOpenDelegate: MutableState<Boolean>,
    private val exitingWidgetsDelegate: MutableState<List<WidgetData>>,
    private val widgetPinchDirDelegate: MutableState<Int>,
    private val widgetPinchBaseWDelegate: MutableState<Float>,
    private val widgetPinchBaseHDelegate: MutableState<Float>,
    private val enteringIdDelegate: MutableState<String?>,
    private val dropTargetIdDelegate: MutableState<String?>,
    private val openFolderIdDelegate: MutableState<String?>,
    private val editModeDelegate: MutableState<Boolean>,
    private val selectedBarIdDelegate: MutableState<String?>,
    private val selectedDockItemDelegate: MutableState<String?>,
    private val placementDelegate: MutableState<PlacementPayload?>,
    private val dockLayoutActiveDelegate: MutableState<Boolean>
) : (String, String, String) -> Unit {
    // barId names the dock bar, and draggedId and targetId are the two cells to merge; all three
    // are handed to the edit unchanged.
    override fun invoke(barId: String, draggedId: String, targetId: String) {
        // runEdit takes the delegates by position, so this order must match its parameter list.
        // Note that recycleBinDelegate comes after exitingWidgetsDelegate, not next to
        // dockBarsDelegate as in the constructor.
        runEdit(
            widgetsDelegate,
            dockBarsDelegate,
            guidesDelegate,
            batchSelectedIdsDelegate,
            selectedIdDelegate,
            selectedChildIdDelegate,
            eventEditTriggerDelegate,
            propertyOpenDelegate,
            exitingWidgetsDelegate,
            recycleBinDelegate,
            widgetPinchDirDelegate,
            widgetPinchBaseWDelegate,
            widgetPinchBaseHDelegate,
            enteringIdDelegate,
            dropTargetIdDelegate,
            openFolderIdDelegate,
            editModeDelegate,
            selectedBarIdDelegate,
            selectedDockItemDelegate,
            placementDelegate,
            MergeDockCellsEdit(
                barId = barId,
                draggedId = draggedId,
                targetId = targetId,
                widgetsDelegate = widgetsDelegate,
                dockBarsDelegate = dockBarsDelegate,
                recycleBinDelegate = recycleBinDelegate,
                undoRedo = undoRedo,
                canUndoDelegate = canUndoDelegate,
                canRedoDelegate = canRedoDelegate
            )
        )
        // This runs only after runEdit returns, so the flag goes false whatever the edit changed.
        // If runEdit throws, the flag keeps its old value.
        dockLayoutActiveDelegate.value = false
    }
}
