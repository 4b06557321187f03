/*
 * Wraps Compose `MutableState` holders for the launcher canvas in small read and write helpers,
 * and builds the editing and undo steps on top of them. `captureLayoutState` and `pushUndoBefore`
 * record layout snapshots on an `UndoRedoStack` and mirror its flags into observable states.
 * `runEdit` copies the current canvas state into a `CanvasEditState`, lets a callback change it,
 * and then writes the results back. `applyLayoutSnapshot` puts a stored layout back in place and
 * clears any selection or transient id that no longer matches it.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each helper only reads or assigns `.value`, so a write goes through Compose snapshot state and
 * recomposes the readers of that state.
 */
private fun readZoom(state: MutableState<Float>): Float = state.value

fun writeZoom(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readPanX(state: MutableState<Float>): Float = state.value

fun writePanX(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readPanY(state: MutableState<Float>): Float = state.value

fun writePanY(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readScale(state: MutableState<Float>): Float = state.value

fun writeScale(state: MutableState<Float>, value: Float) = run { state.value = value }

fun readPermissionHint(state: MutableState<ComponentPermissionHint?>): ComponentPermissionHint? = state.value

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }

private fun readPendingAdd(state: MutableState<Triple<Int, String, String>?>): Triple<Int, String, String>? = state.value

private fun readAddTarget(state: MutableState<AddTarget?>): AddTarget? = state.value

fun readDragSource(state: MutableState<String?>): String? = state.value

fun readDropHint(state: MutableState<String?>): String? = state.value

private fun readViewport(state: MutableState<ViewportState?>): ViewportState? = state.value

/**
 * The stack is a plain object that Compose does not observe, so its `canUndo` and `canRedo` flags
 * are copied into states the UI can read; it must run after every change to the stack.
 */
private fun refreshUndoStates(
    stack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>
) {
    canUndoState.value = stack.canUndo
    canRedoState.value = stack.canRedo
}

/**
 * The snapshot holds whatever widget, dock bar and recycle bin lists the states refer to when this
 * is called.
 */
fun captureLayoutState(
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>
): LayoutSnapshot = LayoutSnapshot(
    widgets = readWidgets(widgetsState),
    dockBars = readDockBars(dockBarsState),
    recycleBin = readRecycleBin(recycleBinState)
)

fun pushUndoBefore(
    stack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    snapshot: LayoutSnapshot
) {
    // The push comes first so that the flags refreshed next describe the stack with this snapshot
    // on it.
    stack.push(snapshot)
    refreshUndoStates(stack, canUndoState, canRedoState)
}

/**
 * This works like a transaction: the callback changes only the `editState` copy, and the states
 * are written after it returns, so if `onEdit` throws, no state is changed at all.
 */
fun runEdit(
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    guidesState: MutableState<List<AlignGuide>>,
    batchSelectedIdsState: MutableState<Set<String>>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    eventEditTriggerState: MutableState<String?>,
    propertyOpenState: MutableState<Boolean>,
    exitingWidgetsState: MutableState<List<WidgetData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    widgetPinchDirState: MutableState<Int>,
    pinchScaleState: MutableState<Float>,
    pinchOffsetState: MutableState<Float>,
    enteringIdState: MutableState<String?>,
    dropTargetIdState: MutableState<String?>,
    openFolderIdState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
    selectedBarIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    placementState: MutableState<PlacementPayload?>,
    onEdit: (CanvasEditState) -> Unit
) {
    // All values are read before the callback runs, so the callback sees one consistent picture of
    // the canvas rather than live states that could change partway through.
    val editState = CanvasEditState(
        widgets = readWidgets(widgetsState),
        dockBars = readDockBars(dockBarsState),
        guides = readGuides(guidesState),
        batchSelectedIds = readBatchSelectedIds(batchSelectedIdsState),
        selectedId = readSelectedId(selectedIdState),
        selectedChildId = readSelectedChildId(selectedChildIdState),
        eventEditTrigger = readEventEditTrigger(eventEditTriggerState),
        propertyOpen = readPropertyOpen(propertyOpenState),
        exitingWidgets = readExitingWidgets(exitingWidgetsState),
        recycleBin = readRecycleBin(recycleBinState),
        widgetPinchDir = readWidgetPinchDir(widgetPinchDirState),
        pinchScale = readPinchScale(pinchScaleState),
        pinchOffset = readPinchOffset(pinchOffsetState),
        enteringId = readEnteringId(enteringIdState),
        dropTargetId = readDropTargetId(dropTargetIdState),
        openFolderId = readOpenFolderId(openFolderIdState),
        editMode = readEditMode(editModeState),
        selectedBarId = readSelectedBarId(selectedBarIdState),
        selectedDockItem = readSelectedDockItem(selectedDockItemState),
        placement = readPlacement(placementState)
    )
    // The callback mutates the fields of `editState` in place; nothing is returned, and the writes
    // below read the changed fields back.
    onEdit(editState)
    // Every state is assigned again even if its value did not change.
    writeWidgets(widgetsState, editState.widgets)
    writeDockBars(dockBarsState, editState.dockBars)
    writeGuides(guidesState, editState.guides)
    writeBatchSelectedIds(batchSelectedIdsState, editState.batchSelectedIds)
    writeSelectedId(selectedIdState, editState.selectedId)
    writeSelectedChildId(selectedChildIdState, editState.selectedChildId)
    writeEventEditTrigger(eventEditTriggerState, editState.eventEditTrigger)
    writePropertyOpen(propertyOpenState, editState.propertyOpen)
    writeExitingWidgets(exitingWidgetsState, editState.exitingWidgets)
    writeRecycleBin(recycleBinState, editState.recycleBin)
    writeWidgetPinchDir(widgetPinchDirState, editState.widgetPinchDir)
    writeEnteringId(enteringIdState, editState.enteringId)
    writeDropTargetId(dropTargetIdState, editState.dropTargetId)
    writeOpenFolderId(openFolderIdState, editState.openFolderId)
    writeEditMode(editModeState, editState.editMode)
    writeSelectedBarId(selectedBarIdState, editState.selectedBarId)
    writeSelectedDockItem(selectedDockItemState, editState.selectedDockItem)
    writePlacement(placementState, editState.placement)
}

// Restores a layout snapshot and clears any selection or transient state that refers
// to widgets or dock items no longer present in it.
private fun applyLayoutSnapshot(
    scope: kotlinx.coroutines.CoroutineScope,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    exitingWidgetsState: MutableState<List<WidgetData>>,
    enteringIdState: MutableState<String?>,
    pendingChildIdState: MutableState<String?>,
    context: Context,
    selectedIdState: MutableState<String?>,
    propertyOpenState: MutableState<Boolean>,
    eventEditTriggerState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedSlotState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    openFolderIdState: MutableState<String?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    lastSnapshotState: MutableState<LayoutSnapshot?>,
    snapshot: LayoutSnapshot
) {
    // The three layout lists are replaced first, so every check below compares against the
    // restored layout and not the one being discarded.
    writeWidgets(widgetsState, snapshot.widgets)
    writeDockBars(dockBarsState, snapshot.dockBars)
    writeRecycleBin(recycleBinState, snapshot.recycleBin)
    // A widget that exists again in the snapshot is taken off the exiting list; for example,
    // exiting [a, b] with a restored leaves [b].
    writeExitingWidgets(
        exitingWidgetsState,
        readExitingWidgets(exitingWidgetsState).filter { exiting -> snapshot.widgets.none { it.id == exiting.id } }
    )
    // An entering id that points to a widget missing from the snapshot is cleared; ids still
    // present are kept.
    val enteringId = readEnteringId(enteringIdState)
    if (enteringId != null && snapshot.widgets.none { it.id == enteringId }) {
        writeEnteringId(enteringIdState, null)
    }
    val pendingChild = readPendingChildId(pendingChildIdState)
    if (pendingChild != null && snapshot.widgets.none { it.id == pendingChild }) {
        writePendingChildId(pendingChildIdState, null)
    }
    // The recycle bin is saved on the IO dispatcher without waiting, so this function returns
    // before the write finishes.
    scope.launch(Dispatchers.IO) { LayoutRepository.saveRecycleBin(context, snapshot.recycleBin) }
    // When the selected widget is gone, the property panel is closed and the event edit trigger is
    // reset, so neither refers to a missing widget.
    val selectedId = readSelectedId(selectedIdState)
    if (selectedId != null && snapshot.widgets.none { it.id == selectedId }) {
        writeSelectedId(selectedIdState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedDockItem = readSelectedDockItem(selectedDockItemState)
    // A dock item counts as present if any bar in the snapshot has an item with that id.
    if (selectedDockItem != null && snapshot.dockBars.none { bar -> bar.items.any { it.id == selectedDockItem } }) {
        writeSelectedDockItem(selectedDockItemState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedChild = readSelectedChildId(selectedChildIdState)
    // The child id is matched only against the top-level `snapshot.widgets` ids, in the same way
    // as the selected widget.
    if (selectedChild != null && snapshot.widgets.none { it.id == selectedChild }) {
        writeSelectedChildId(selectedChildIdState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedSlot = readSelectedSlot(selectedSlotState)
    // A stale slot is cleared, but unlike the other selections this does not close the property
    // panel.
    if (selectedSlot != null && snapshot.widgets.none { it.id == selectedSlot }) writeSelectedSlot(selectedSlotState, null)
    val batch = readBatchSelectedIds(batchSelectedIdsState)
    // Only ids still in the snapshot are kept; for example, {a, b, c} with only a and c restored
    // becomes {a, c}, and a set whose ids are all gone becomes empty.
    writeBatchSelectedIds(batchSelectedIdsState, batch.filter { id -> snapshot.widgets.any { it.id == id } }.toSet())
    val openFolder = readOpenFolderId(openFolderIdState)
    if (openFolder != null && snapshot.widgets.none { it.id == openFolder }) {
        writeOpenFolderId(openFolderIdState, null)
        // `snapTo` is a suspend call, so it is launched in `scope`; the folder id is already null
        // by the time the animation resets.
        scope.launch { folderAnim.snapTo(0f) }
    }
    // This reads `propertyOpen` after the checks above, which may have closed the panel; if the
    // panel is still open, a fresh capture of the restored layout is stored, and otherwise the
    // last snapshot is null.
    writeLastSnapshot(lastSnapshotState, if (readPropertyOpen(propertyOpenState)) captureLayoutState(widgetsState, dockBarsState, recycleBinState) else null)
}
