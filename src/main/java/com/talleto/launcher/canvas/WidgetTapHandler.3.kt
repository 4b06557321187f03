package com.talleto.launcher.canvas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.notify.NotificationHub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 挂件敲击处理。非编辑态:先收起展示中的自动隐藏挂件;文件夹就地打开,传送门挂件跳转,
 * 其余执行 TAP 动作。编辑态:挑选隐藏挂件时点文件夹打开;多选态切换批量选中;
 * 再点已选中的挂件时文件夹打开;否则切为单选。
 */
internal class WidgetTapHandler(
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val scope: CoroutineScope,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val viewport: MutableState<ViewportState>,
    private val openFolderId: MutableState<String?>,
    private val viewportAnimJob: MutableState<Job?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val portalActiveId: MutableState<String?>,
    private val sys: SystemOps,
    private val launchingId: MutableState<String?>,
    private val context: Context,
    private val searchOverlayId: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsPanelEnabled: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>,
    private val contacts: MutableState<List<ContactInfo>>,
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>,
) : (String) -> Unit {
  override fun invoke(id: String) {
    // Outside edit mode a tap acts on the widget and never changes selection.
    if (!(editMode.value)) {
      // 收起所有展示中的自动隐藏组件
      autoHideShownWidgets(
          autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId,
          selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
          widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, id)
      // 点文件夹直接在画布内打开
      val tappedWidget = widgets.value.firstOrNull { it.id == id }
      // Folders return here, so they skip the portal check, notification clearing and the TAP
      // action. Shown auto-hide widgets were already collapsed above.
      if (tappedWidget?.type == WidgetType.FOLDER) {
        openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, id)
        return
      }
      // 传送门挂件:跳转成功即结束
      if (tappedWidget != null && tryPortalJump(viewport, editMode, portalReturnViewport, portalActiveId, sys, scope, viewportAnimJob, tappedWidget)) return
      // 点进应用即视为消息已读:清该应用的通知
      tappedWidget?.packageName?.let { NotificationHub.clearPackage(it) }
      // 会启动应用的点击记下正在启动的挂件 id
      val launchesApp =
          tappedWidget?.events?.tap?.kind == "OPEN_APP" ||
              (tappedWidget?.events?.tap == null && tappedWidget?.type == WidgetType.APP &&
                  !tappedWidget?.packageName.isNullOrBlank())
      // A launch counts as either an explicit OPEN_APP tap event, or an APP widget with no tap
      // event and a non-blank package. Setting the id before performWidgetAction means the launch
      // highlight is already in place; LaunchingIdClearer resets it later. If the id is not found,
      // launchesApp is false.
      if (launchesApp) launchingId.value = id
      // Still called when the id matches no widget; only the steps guarded by tappedWidget are
      // skipped.
      performWidgetAction(
          widgets, sys, context, autoHideIds, editMode, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId,
          selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
          widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, searchOverlayId,
          settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen,
          contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob,
          repoOpen, volumePanelOpen, showAnimIds, id, "TAP")
      return
    } else {
      // 挑选隐藏挂件时:点文件夹打开它以挑选其中的子项,不选中文件夹本身
      if (multiSelectMode.value && hidePickFor.value != null) {
        // Only folders are intercepted while picking hidden widgets. Any other tap falls through
        // to the batch toggle below.
        val tapped = widgets.value.firstOrNull { it.id == id }
        if (tapped?.type == WidgetType.FOLDER) {
          openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, id)
          return
        }
      }
      // 编辑态点挂件 = 选中(多选批量;不启动应用,也不收起自动隐藏挂件)
      if (multiSelectMode.value) {
        // Toggles membership, so tapping the same widget twice unselects it. selectedId is left
        // unchanged.
        batchSelectedIds.value =
            if (id in batchSelectedIds.value) batchSelectedIds.value - id else batchSelectedIds.value + id
        selectedChildId.value = null
        guides.value = emptyList()
      } else if (selectedId.value == id) {
        // 再点已选中的挂件:取消子组件选中,文件夹则打开
        selectedChildId.value = null
        // A repeat tap on the selected widget keeps it selected. Batch, dock and bar selections
        // and guides stay untouched.
        var containerWidget = widgets.value.firstOrNull { it.id == id }
        if (containerWidget?.type == WidgetType.FOLDER) {
          openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, id)
        }
        return
      } else {
        // A single selection replaces any batch, dock item or bar selection, so only one kind is
        // ever active.
        selectedId.value = id
        // 选主挂件清掉子容器选中
        selectedChildId.value = null
        batchSelectedIds.value = emptySet()
        // 选挂件与选元素/选容器互斥
        selectedDockItem.value = null
        selectedBarId.value = null
        guides.value = emptyList()
      }
    }
  }
}
