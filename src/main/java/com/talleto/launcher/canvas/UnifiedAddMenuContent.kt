/*
 * Shows a dimmed full-screen add menu whenever one of several add entries is open, and sends every
 * pick to the destination picked by the current add target. UnifiedAddMenuContent works out the
 * live target from the entry states, keeps the latest non-null one in lastAddTarget, and animates
 * UnifiedAddMenuPanel in and out. The panel reads only lastAddTarget, so while the entry states
 * are cleared during the exit animation, its titles and actions still match the target that opened
 * it. Each creation path (direct add, image, contact, app widget, dock app sync) is built by a
 * helper that receives the same set of shared canvas state holders. Dismissing always resets all
 * five entry states together.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
internal fun UnifiedAddMenuPanel(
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
    widgetPinchDir: MutableState<Int>,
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
    // The Box fills the screen under a 45% black scrim and is aligned against by the sheet at the
    // bottom.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) {
                // A tap that reaches this Box resets all five add-entry states, whichever one
                // opened the menu. This clears the live target and starts the exit animation, so
                // no entry stays half-open behind the scrim. The pointerInput key is Unit, so the
                // tap detector is installed once and is not restarted on recomposition.
                detectTapGestures {
                    repoOpen.value = false
                    dockPickerBarId.value = null
                    dockFolderAddFor.value = null
                    shapeChildPickerFor.value = null
                    folderAddTargetId.value = null
                }
            }
    ) {
        // Reads the remembered target, not the live one, so during the exit animation the panel
        // still knows where adds should go. A null target is treated as Desktop by every action
        // builder below.
        val target = lastAddTarget.value
        // Builds a fresh HandleCreateLambda for each payload and uses the target captured at this
        // composition. That lambda handles the creation for every kind of target.
        val handleCreate: (PlacementPayload) -> Unit = { payload ->
            // 桌面：进入放置模式，由用户拖动选择落点；app 先经快捷方式选择器。
            HandleCreateLambda(
                target ?: AddTarget.Desktop, repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor,
                folderAddTargetId, pendingAppAdd, context, notificationAuthorized, permissionHint, placement, widgets,
                dockBars, recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view, selectedId,
                selectedChildId, guides, batchSelectedIds, eventEditTrigger, propertyOpen, exitingWidgets,
                widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode,
                selectedBarId,
            )(payload)
            if (target is AddTarget.DockBar) {
                // After an add into a dock bar, edit mode turns on and that bar becomes the
                // selection, with no single item selected, so the new content can be adjusted at
                // once.
                editMode.value = true
                selectedDockItem.value = null
                selectedBarId.value = target.barId
            }
        }
        // Only a DockBar target turns on package syncing in the sheet; barId stays null for every
        // other target.
        val isDockBar = target is AddTarget.DockBar
        val barId = (target as? AddTarget.DockBar)?.barId
        // 固定条里已有的 APP 包名
        val existed: Set<String> = if (barId != null) {
            // Collects the package names of APP items already in the target bar. For example, a
            // bar holding APP a.b, APP c.d and a FOLDER gives {a.b, c.d}. APP items with no
            // package name are dropped, and an unknown bar id gives an empty set.
            dockBars.value.find { it.id == barId }?.items?.filter { it.type == WidgetType.APP }?.mapNotNull { it.packageName }?.toSet() ?: emptySet()
        } else {
            emptySet()
        }
        // Makes the same five resets as the scrim tap; the sheet calls it as onDismiss, so both
        // ways of closing leave the same state.
        val dismissAction: () -> Unit = {
            repoOpen.value = false
            dockPickerBarId.value = null
            dockFolderAddFor.value = null
            shapeChildPickerFor.value = null
            folderAddTargetId.value = null
        }
        // The picked image file becomes an IMAGE payload and goes to the target shown now.
        val onPickImage: () -> Unit = ImageAddAction(
            launchImagePicker, repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId,
            target ?: AddTarget.Desktop, context, notificationAuthorized, permissionHint, placement, widgets, dockBars,
            recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view, selectedId, selectedChildId, guides,
            batchSelectedIds, eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
            widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId,
        )
        // Wraps launchContactPicker, whose callback delivers a ready PlacementPayload, and routes
        // it to the current target with the same shared state the other builders get.
        val onPickContact: () -> Unit = AddMenuContactPickAction(
            launchContactPicker, repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId,
            target ?: AddTarget.Desktop, context, notificationAuthorized, permissionHint, placement, widgets, dockBars,
            recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view, selectedId, selectedChildId, guides,
            batchSelectedIds, eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
            widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId,
        )
        // This is the only builder that also gets the coroutine scope, the pending app-widget
        // target and bind state, and the activity-result launcher for the widget bind Intent. A
        // picked AppWidgetEntry may therefore need an extra result step before it is placed.
        val onAppWidgetPicked: (AppWidgetEntry) -> Unit = AddMenuAppWidgetPickAction(
            target ?: AddTarget.Desktop, repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor,
            folderAddTargetId, scope, pendingAppWidgetTarget, context, notificationAuthorized, permissionHint,
            placement, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view,
            selectedId, selectedChildId, guides, batchSelectedIds, eventEditTrigger, propertyOpen, exitingWidgets,
            widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode,
            selectedBarId, pendingAppWidgetBind, appWidgetBindLauncher,
        )
        // Two arguments are passed without names and depend on their position in
        // WidgetRepositorySheet's parameter list. The first is true only for a null or Desktop
        // target; the second is the set of existing bar packages.
        WidgetRepositorySheet(
            apps = apps.value,
            onDismiss = dismissAction,
            onAdd = handleCreate,
            onPickImage = onPickImage,
            onPickContact = onPickContact,
            onAddAppWidget = onAppWidgetPicked,
            title = when (target) {
                // A null target gets the desktop title, the same as the fallback the actions use.
                null, AddTarget.Desktop -> "添加组件"
                is AddTarget.DockBar -> "添加到固定条"
                is AddTarget.DockFolder -> {
                    // These locals shadow the outer barId, which is null here because the target
                    // is not a DockBar.
                    val barId = target.barId
                    val itemId = target.itemId
                    val folder = dockBars.value.find { it.id == barId }?.items?.find { it.id == itemId }
                    // When the item under the bar and item ids is a FOLDER, the title says add
                    // into it. Any other item, or a missing bar or item, gets the merge title.
                    if (folder?.type == WidgetType.FOLDER) "添加到固定条文件夹" else "合并为固定条文件夹"
                }
                is AddTarget.Shape -> "添加到形状"
                is AddTarget.Folder -> {
                    val fw = widgets.value.find { it.id == target.targetId }
                    // The same choice for canvas widgets: an existing FOLDER widget is added into,
                    // and any other widget or a missing id means a merge.
                    if (fw?.type == WidgetType.FOLDER) "添加到文件夹" else "合并为文件夹"
                }
            },
            pickFolderTarget = target is AddTarget.Shape,
            target == null || target is AddTarget.Desktop,
            customSubtitle = when (target) {
                // The subtitle branches mirror the title branches, and each one describes how its
                // target takes the added content.
                null, AddTarget.Desktop -> "添加后进入放置模式：拖动选择位置，松手放下组件。"
                is AddTarget.DockBar -> "点击即可添加到固定条；添加后可在属性面板调整样式与点击事件。"
                is AddTarget.DockFolder -> {
                    // Repeats the title's lookup, so title and subtitle always agree about whether
                    // the dock item is a folder.
                    val folder = dockBars.value.find { it.id == target.barId }?.items?.find { it.id == target.itemId }
                    if (folder?.type == WidgetType.FOLDER) "点击添加组件到该固定条文件夹"
                    else "选择内容与选中图标合并为一个固定条文件夹（点开后从原位弹出）"
                }
                is AddTarget.Shape -> "点击添加组件到形状内部；编辑模式下可拖动摆放，超出形状的部分会被裁剪。"
                is AddTarget.Folder -> {
                    val fw = widgets.value.find { it.id == target.targetId }
                    // Shows the folder's label and falls back to a default name when the label is
                    // null.
                    if (fw?.type == WidgetType.FOLDER) "点击添加组件到文件夹「${fw.label ?: "文件夹"}」"
                    else "选择内容与当前图标合并为一个新文件夹"
                }
            },
            extraTabs = listOf(
                "入口" to @Composable {
                    // The extra tab gets handleCreate, so its picks take the same target routing
                    // and dock bar selection as picks from the main sheet.
                    AddMenuDrawerTab(handleCreate).Content()
                },
            ),
            shouldSyncPackages = isDockBar,
            existed,
            syncPackages = { picked ->
                // The picked apps not yet in the bar are appended to it.
                DockAppsAddLambda(
                    barId, repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId,
                    widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, existed,
                )(apps.value.filter { it.packageName in picked })
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Holds every state holder and callback the add menu needs and turns them into the animated panel
 * when it is invoked. It is called from inside a Box and, on each composition, recomputes the live
 * add target.
 */
internal class UnifiedAddMenuContent(
    private val dockPickerBarId: MutableState<String?>,
    private val repoOpen: MutableState<Boolean>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val folderAddTargetId: MutableState<String?>,
    private val lastAddTarget: MutableState<AddTarget?>,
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
        // Derived again on every composition from the five entry states plus the dock bar and
        // widget lists, so opening or clearing any entry switches the menu.
        val addMenuLiveTarget = currentAddTarget(
            dockPickerBarId, repoOpen, dockBars, dockFolderAddFor,
            shapeChildPickerFor, widgets, folderAddTargetId
        )
        // 记录最近一次有效的添加目标。
        if (addMenuLiveTarget != null) lastAddTarget.value = addMenuLiveTarget
        // Visible only while a live target exists. The panel slides up from its own full height
        // over 280 ms when it enters and slides down over 220 ms when it leaves, both with a fade.
        AnimatedVisibility(
            visible = addMenuLiveTarget != null,
            modifier = Modifier.fillMaxSize(),
            enter = slideInVertically(tween(280), initialOffsetY = { it }) + fadeIn(tween(280)),
            exit = slideOutVertically(tween(220), targetOffsetY = { it }) + fadeOut(tween(220))
        ) {
            // All arguments are passed by name from the class fields. The panel itself reads
            // lastAddTarget rather than the live value, which lets it keep rendering correctly
            // during the exit animation.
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
