/*
 * Callback for a payload built in the add menu, which routes it by type. It first runs
 * closeAddSheets with the picker states. It then either stores an AppAddRequest pairing target
 * with the payload in pendingAppAdd, or passes all its captured states and the payload to
 * commitAddTarget in one call. Apart from writing pendingAppAdd, the class touches its many
 * MutableState fields only by forwarding them to those helpers, and it keeps no state of its own
 * between calls.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlin.Pair

/**
 * Handles a created payload from the add menu: app payloads become a pending app-add request,
 * everything else is committed directly to [target].
 */
internal class HandleCreateLambda(
    private val target: AddTarget,
    private val repoOpen: MutableState<Boolean>,
    private val dockPickerBarId: MutableState<String?>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val folderAddTargetId: MutableState<String?>,
    private val pendingAppAdd: MutableState<AppAddRequest?>,
    private val context: Context,
    private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<PlacementPayload?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val density: androidx.compose.ui.unit.Density,
    private val selectedDockItem: MutableState<String?>,
    private val view: android.view.View,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
) : (PlacementPayload) -> Unit {
    // The target is fixed at construction, so every payload given to one instance goes to the same
    // add target.
    public override fun invoke(payload: PlacementPayload) {
        // This runs before the branch, so the sheets step happens whether the payload is deferred
        // or committed.
        closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
        // An APP payload whose app is null is not deferred. It falls to the else branch and goes
        // straight to commitAddTarget like any other type.
        if (payload.type == WidgetType.APP && payload.app != null) {
            // This branch only records the request; nothing is placed and no undo entry is pushed
            // here.
            pendingAppAdd.value = AppAddRequest(target, payload)
        } else {
            // The arguments are positional and must follow commitAddTarget's parameter order, with
            // target and payload last. Swapping two states of the same type, such as
            // widgetPinchBaseW and widgetPinchBaseH, would still compile but pass the wrong
            // values.
            commitAddTarget(
                context, notificationAuthorized, permissionHint, placement, widgets, dockBars,
                recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view,
                selectedId, selectedChildId, guides, batchSelectedIds, eventEditTrigger,
                propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
                widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode,
                selectedBarId, target, payload,
            )
        }
    }
}
