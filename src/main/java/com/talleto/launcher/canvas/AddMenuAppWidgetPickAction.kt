/*
 * Turns a picked system widget entry into a call to pickAppWidget. The class is itself a
 * (AppWidgetEntry) -> Unit, so it can be handed straight to whatever lists widget entries. The
 * constructor fixes the add target and captures the canvas's shared Compose state holders, a
 * coroutine scope and an activity-result launcher. invoke first passes the five add-sheet states
 * to closeAddSheets, then forwards everything else, plus the entry and the target, to
 * pickAppWidget. The MutableState objects are held by reference, so every write made downstream
 * lands in the same state the screen reads.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.AppWidgetEntry

import kotlinx.coroutines.CoroutineScope

/** 「添加」菜单 — 选择一个系统部件 */
internal class AddMenuAppWidgetPickAction(
    private val target: AddTarget,
    private val repoOpen: MutableState<Boolean>, private val dockPickerBarId: MutableState<String?>, private val dockFolderAddFor: MutableState<Pair<String, String>?>, private val shapeChildPickerFor: MutableState<String?>, private val folderAddTargetId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val pendingAppWidgetTarget: MutableState<AddTarget?>,
    private val context: Context, private val notificationAuthorized: Boolean,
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
    private val pendingAppWidgetBind: MutableState<Triple<Int, String, String>?>,
    private val appWidgetBindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : (AppWidgetEntry) -> Unit {
// Unlike AddMenuContactPickAction, this path also hands over a coroutine scope, the pending widget
// target, the pending bind triple of an Int and two Strings, and an activity-result launcher. The
// contact path carries none of these and does not receive a picked entry.
override fun invoke(entry: AppWidgetEntry) {
    // The sheet states go to closeAddSheets before pickAppWidget runs, so whatever pickAppWidget
    // writes happens after that call has finished with the sheets.
    closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
    // Named arguments keep this long list order-independent. Every constructor field except the
    // five sheet states is passed through unchanged, and the entry received by invoke is forwarded
    // without being inspected.
    pickAppWidget(

        scope = scope,
        pendingAppWidgetTarget = pendingAppWidgetTarget,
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
        pendingAppWidgetBind = pendingAppWidgetBind,
        appWidgetBindLauncher = appWidgetBindLauncher,
        entry = entry,
        target = target,
    )
}
}
