/*
 * Opens the contact picker from the add menu and hands it a commit callback bound to the current
 * canvas state. As a () -> Unit the class fits a plain click handler. invoke passes the five
 * add-sheet states to closeAddSheets, then builds a PayloadAddCommit from the target, the context
 * and the shared MutableState holders and gives it to launchContactPicker. Because
 * launchContactPicker takes a (PlacementPayload) -> Unit, the commit object is that callback, so
 * whether and when a payload gets committed is up to the picker. The states are captured by
 * reference, so even a late call writes to live screen state.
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

/** 「添加」菜单 — 打开联系人选择器 */
internal class AddMenuContactPickAction(
    private val launchContactPicker: ((PlacementPayload) -> Unit) -> Unit,
    private val repoOpen: MutableState<Boolean>, private val dockPickerBarId: MutableState<String?>, private val dockFolderAddFor: MutableState<Pair<String, String>?>, private val shapeChildPickerFor: MutableState<String?>, private val folderAddTargetId: MutableState<String?>,
    private val target: AddTarget, private val context: Context, private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<PlacementPayload?>, private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>,
    private val density: Density,
    private val selectedDockItem: MutableState<String?>,
    private val view: View,
    private val selectedId: MutableState<String?>, private val selectedChildId: MutableState<String?>,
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
) : () -> Unit {
// Each call builds a fresh PayloadAddCommit, so no commit object is shared between two picker
// launches.
override fun invoke() {
    // The ordering matches the widget action: the sheet states are handed to closeAddSheets before
    // the picker is launched.
    closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
    // Every constructor field other than launchContactPicker and the five sheet states goes into
    // the commit unchanged. No coroutine scope, pending bind state or result launcher is passed
    // here, unlike the widget action.
    launchContactPicker(
        PayloadAddCommit(

        target = target,
        context = context,
        notificationAuthorized = notificationAuthorized,
        permissionHint = permissionHint,
        placement = placement,
        widgets = widgets,
        dockBars = dockBars,
        recycleBin = recycleBin,
        undoRedo = undoRedo,
        canUndo = canUndo,
        canRedo = canRedo,
        density = density,
        selectedDockItem = selectedDockItem,
        view = view,
        selectedId = selectedId,
        selectedChildId = selectedChildId,
        guides = guides,
        batchSelectedIds = batchSelectedIds,
        eventEditTrigger = eventEditTrigger,
        propertyOpen = propertyOpen,
        exitingWidgets = exitingWidgets,
        widgetPinchDir = widgetPinchDir,
        widgetPinchBaseW = widgetPinchBaseW,
        widgetPinchBaseH = widgetPinchBaseH,
        enteringId = enteringId,
        dropTargetId = dropTargetId,
        openFolderId = openFolderId,
        editMode = editMode,
        selectedBarId = selectedBarId,
        ),
    )
}
}
