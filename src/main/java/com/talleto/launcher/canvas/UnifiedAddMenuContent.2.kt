package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * Gathers the state the add menu panel needs so the canvas can show it with one call. It owns
 * nothing: every MutableState is shared with the caller, and any write lands in the caller's state
 * directly.
 */
class UnifiedAddMenuContent(
    private val dockPickerBarId: MutableState<String?>,
    private val repoOpen: MutableState<Boolean>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val folderAddTargetId: MutableState<String?>,
    private val lastAddTarget: MutableState<AddTarget>,
    private val pendingAppAdd: MutableState<AppAddRequest?>,
    private val context: Context,
    private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<PlacementPayload?>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val density: Density,
    private val selectedDockItem: MutableState<String?>,
    private val view: View,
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
    private val apps: MutableState<List<AppInfo>>,
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val launchContactPicker: ((PlacementPayload) -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val pendingAppWidgetTarget: MutableState<AddTarget?>,
    private val pendingAppWidgetBind: MutableState<Triple<Int, String, String>?>,
    private val appWidgetBindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // boxScope 是调用方所在的 Box 作用域，此处不直接使用。
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The menu is visible exactly while this target is non-null. It is recomputed on every
        // recomposition from the seven states passed in.
        val addMenuLiveTarget = currentAddTarget(
            dockPickerBarId, repoOpen, dockBars, dockFolderAddFor,
            shapeChildPickerFor, widgets, folderAddTargetId
        )
        // 记录最近一次有效的添加目标。
        if (addMenuLiveTarget != null) lastAddTarget.value = addMenuLiveTarget
        // lastAddTarget is never cleared here. While the exit animation runs and the live target
        // is already null, the panel still gets the last target to render. Enter slides up from
        // one full content height below over 280 ms with a fade, and exit reverses it in 220 ms.
        // For a 600 px panel, it starts 600 px down.
        AnimatedVisibility(
            visible = addMenuLiveTarget != null,
            modifier = Modifier.fillMaxSize(),
            enter = slideInVertically(tween(280), initialOffsetY = { it }) + fadeIn(tween(280)),
            exit = slideOutVertically(tween(220), targetOffsetY = { it }) + fadeOut(tween(220))
        ) {
            // The state handles are passed rather than their values, so edits the panel makes,
            // such as to selection, undo state or placement, reach the caller without callbacks.
            UnifiedAddMenuPanel(
                repoOpen = repoOpen,
                dockPickerBarId = dockPickerBarId,
                dockFolderAddFor = dockFolderAddFor,
                shapeChildPickerFor = shapeChildPickerFor,
                folderAddTargetId = folderAddTargetId,
                lastAddTarget = lastAddTarget,
                pendingAppAdd = pendingAppAdd,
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
                apps = apps,
                launchImagePicker = launchImagePicker,
                launchContactPicker = launchContactPicker,
                scope = scope,
                pendingAppWidgetTarget = pendingAppWidgetTarget,
                pendingAppWidgetBind = pendingAppWidgetBind,
                appWidgetBindLauncher = appWidgetBindLauncher
            )
        }
    }
}
