package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppWidgetEntry
import com.talleto.launcher.widget.WidgetRepositorySheet
import kotlinx.coroutines.CoroutineScope

// 统一添加菜单：按 lastAddTarget（桌面 / 固定条 / 固定条文件夹 / 形状 / 文件夹）切换标题、说明与添加去向；
// 点击半透明遮罩关闭所有添加入口。
@Composable
internal fun UnifiedAddMenuContent(
    repoOpen: MutableState<Boolean>,
    dockPickerBarId: MutableState<String?>,
    dockFolderAddFor: MutableState<Pair<String, String>?>,
    shapeChildPickerFor: MutableState<String?>,
    folderAddTargetId: MutableState<String?>,
    lastAddTarget: MutableState<AddTarget?>,
    pendingAppAdd: MutableState<AppAddRequest?>,
    context: Context,
    notificationAuthorized: Boolean,
    permissionHint: MutableState<ComponentPermissionHint?>,
    placement: MutableState<PlacementPayload?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    density: Density,
    selectedDockItem: MutableState<String?>,
    view: View,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    eventEditTrigger: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    exitingWidgets: MutableState<List<WidgetData>>,
    widgetPinchDir: MutableState<Int?>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    editMode: MutableState<Boolean>,
    selectedBarId: MutableState<String?>,
    apps: MutableState<List<AppInfo>>,
    launchImagePicker: ((String) -> Unit) -> Unit,
    launchContactPicker: ((PlacementPayload) -> Unit) -> Unit,
    scope: CoroutineScope,
    pendingAppWidgetTarget: MutableState<AddTarget?>,
    pendingAppWidgetBind: MutableState<Triple<Int, String, String>?>,
    appWidgetBindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) {
                // A tap on the dimmed backdrop closes every add entry point at once, matching
                // dismissAction.
                detectTapGestures {
                    repoOpen.value = false
                    dockPickerBarId.value = null
                    dockFolderAddFor.value = null
                    shapeChildPickerFor.value = null
                    folderAddTargetId.value = null
                }
            }
    ) {
        // The target is read once per composition, so every callback below (including the image
        // and contact pickers that return later) adds to the target shown when the menu was drawn.
        // Dismissing clears the entry states but never lastAddTarget.
        val target = lastAddTarget.value
        // Closes all five add entry points before dispatching, so the menu is gone whichever
        // target receives the payload. A null target is treated the same as the desktop.
        val handleCreate: (PlacementPayload) -> Unit = { payload ->
            repoOpen.value = false
            dockPickerBarId.value = null
            dockFolderAddFor.value = null
            shapeChildPickerFor.value = null
            folderAddTargetId.value = null
            when (target) {
                // 桌面：进入放置模式，由用户拖动选择落点
                null, AddTarget.Desktop -> placement.value = payload
                is AddTarget.DockBar -> {
                    handleDockAdd(
                        target.barId,
                        payload, dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo,
                        context = context,
                        notificationAuthorized = notificationAuthorized,
                        onPermissionNeeded = { t -> permissionHint.value = t },
                    )
                    // After adding to a dock bar, stay in edit mode with that bar selected and no
                    // single item selected.
                    editMode.value = true
                    selectedDockItem.value = null
                    selectedBarId.value = target.barId
                }
                is AddTarget.DockFolder -> handleDockFolderAdd(
                    target.barId, target.itemId,
                    payload, dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo,
                )
                is AddTarget.Shape -> handleShapeChildAdd(
                    target.shapeId,
                    payload, widgets, recycleBin, undoRedo, canUndo, canRedo,
                    context = context,
                    notificationAuthorized = notificationAuthorized,
                    onPermissionNeeded = { t -> permissionHint.value = t },
                )
                is AddTarget.Folder -> handleFolderChildAdd(
                    target.targetId, payload, widgets, recycleBin, undoRedo, canUndo, canRedo, view.width.toFloat(), view.height.toFloat(),
                    context = context,
                    notificationAuthorized = notificationAuthorized,
                    onPermissionNeeded = { t -> permissionHint.value = t },
                )
            }
        }
        // barId is non-null only for a dock bar, which limits the package sync to that case.
        val isDockBar = target is AddTarget.DockBar
        val barId = (target as? AddTarget.DockBar)?.barId
        // 固定条里已有的 APP 包名
        val existed: Set<String> = if (barId != null) {
            // Package names of APP items already in this bar. Items without a package name are
            // dropped. The set is empty when the bar is not found or the target is not a dock bar.
            dockBars.value.find { it.id == barId }?.items?.filter { it.type == WidgetType.APP }?.mapNotNull { it.packageName }?.toSet() ?: emptySet()
        } else {
            emptySet()
        }
        val dismissAction: () -> Unit = {
            repoOpen.value = false
            dockPickerBarId.value = null
            dockFolderAddFor.value = null
            shapeChildPickerFor.value = null
            folderAddTargetId.value = null
        }
        // The picked image URI becomes an IMAGE payload and follows the same routing as any other
        // add.
        val onPickImage: () -> Unit = {
            launchImagePicker { uri ->
                handleCreate(PlacementPayload(type = WidgetType.IMAGE, imageUri = uri))
            }
        }
        val onPickContact: () -> Unit = {
            launchContactPicker { payload ->
                handleCreate(payload)
            }
        }
        // The current target is stored in state before the picker is launched, because the app
        // widget bind continues through appWidgetBindLauncher after this menu has already closed.
        val onAppWidgetPicked: (AppWidgetEntry) -> Unit = { entry ->
            pendingAppWidgetTarget.value = target
            launchAppWidgetPicker(
                context = context, scope = scope, entry = entry,
                widgetsState = widgets, undoRedoState = undoRedo,
                canUndoState = canUndo, canRedoState = canRedo,
                pendingBindState = pendingAppWidgetBind, launcher = appWidgetBindLauncher,
            )
            repoOpen.value = false
            dockPickerBarId.value = null
            dockFolderAddFor.value = null
            shapeChildPickerFor.value = null
            folderAddTargetId.value = null
        }
        WidgetRepositorySheet(
            apps = apps.value,
            onDismiss = dismissAction,
            onAdd = handleCreate,
            onPickImage = onPickImage,
            onPickContact = onPickContact,
            onAddAppWidget = onAppWidgetPicked,
            title = when (target) {
                null, AddTarget.Desktop -> "添加组件"
                is AddTarget.DockBar -> "添加到固定条"
                is AddTarget.DockFolder -> {
                    val barId = target.barId
                    val itemId = target.itemId
                    val folder = dockBars.value.find { it.id == barId }?.items?.find { it.id == itemId }
                    // If the targeted item is already a folder, content is added into it.
                    // Otherwise, including when the item is not found, the wording offers to merge
                    // it into a new dock folder.
                    if (folder?.type == WidgetType.FOLDER) "添加到固定条文件夹" else "合并为固定条文件夹"
                }
                is AddTarget.Shape -> "添加到形状"
                is AddTarget.Folder -> {
                    // Same rule on the canvas: an existing FOLDER receives the child, and any
                    // other or missing widget is offered a merge.
                    val fw = widgets.value.find { it.id == target.targetId }
                    if (fw?.type == WidgetType.FOLDER) "添加到文件夹" else "合并为文件夹"
                }
            },
            pickFolderTarget = target is AddTarget.Shape,
            target == null || target is AddTarget.Desktop,
            customSubtitle = when (target) {
                null, AddTarget.Desktop -> "添加后进入放置模式：拖动选择位置，松手放下组件。"
                is AddTarget.DockBar -> "点击即可添加到固定条；添加后可在属性面板调整样式与点击事件。"
                is AddTarget.DockFolder -> {
                    val folder = dockBars.value.find { it.id == target.barId }?.items?.find { it.id == target.itemId }
                    if (folder?.type == WidgetType.FOLDER) "点击添加组件到该固定条文件夹"
                    else "选择内容与选中图标合并为一个固定条文件夹（点开后从原位弹出）"
                }
                is AddTarget.Shape -> "点击添加组件到形状内部；编辑模式下可拖动摆放，超出形状的部分会被裁剪。"
                is AddTarget.Folder -> {
                    val fw = widgets.value.find { it.id == target.targetId }
                    if (fw?.type == WidgetType.FOLDER) "点击添加组件到文件夹「${fw.label ?: "文件夹"}」"
                    else "选择内容与当前图标合并为一个新文件夹"
                }
            },
            extraTabs = listOf(
                "入口" to @Composable {
                    // The complex widget entry also goes through handleCreate, so it honours the
                    // current target.
                    ComplexWidgetCreatorEntry(onCreate = handleCreate)
                },
            ),
            shouldSyncPackages = isDockBar,
            existed,
            syncPackages = { picked ->
                repoOpen.value = false
                dockPickerBarId.value = null
                dockFolderAddFor.value = null
                shapeChildPickerFor.value = null
                folderAddTargetId.value = null
                if (barId != null) {
                    // Gets both the previous set and the picked set, so apps can be added or
                    // removed to match the selection. This runs only for a dock bar target.
                    syncDockBarApps(
                        barId, existed, picked,
                        dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo,
                    )
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
