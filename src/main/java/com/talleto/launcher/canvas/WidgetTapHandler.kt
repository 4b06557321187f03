/*
 * Turns a tap on a canvas widget into a selection change in edit mode or into an action at run
 * time. In edit mode, while widgets are being picked to hide (multi-select with hidePickFor set),
 * a tapped folder opens instead of being selected. Otherwise multi-select toggles batch
 * membership, and single-select either selects the widget or, on a second tap, resets the child
 * pick and opens a folder. At run time, shown auto-hide widgets collapse first. Then a folder
 * opens or a portal jump is tried, and only if neither ends the call are notifications cleared, a
 * launch marked and performWidgetAction run with TAP.
 */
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
 * 组件点击分发：编辑模式多选/单选选中或子项选中；运行态优先跳屏
 * （[tryPortalJump]），否则清通知→标记启动中的组件→[performWidgetAction]。
 * 非编辑态:先收起展示中的自动隐藏挂件;文件夹就地打开。编辑态:挑选隐藏挂件时点文件夹打开;
 * 再点已选中的文件夹时打开它。
 */
internal class WidgetTapHandler(
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val portalActiveId: MutableState<String?>,
    private val sys: SystemOps,
    private val scope: CoroutineScope,
    private val viewportAnimJob: MutableState<Job?>,
    private val launchingId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val eventEditTrigger: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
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
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
) : (WidgetData) -> Unit {
    // The early returns after openFolder and after a successful portal jump are what stop those
    // taps from reaching the later steps.
    override fun invoke(w: WidgetData) {
                            // hidePickFor is read only inside edit mode, so at run time a folder
                            // tap always goes through the auto-hide collapse and then opens.
                            if (editMode.value) {
                                // 挑选隐藏挂件时:点文件夹打开它以挑选其中的子项,不选中文件夹本身
                                if (multiSelectMode.value && hidePickFor.value != null && w.type == WidgetType.FOLDER) {
                                    // This branch leaves batchSelectedIds and selectedId
                                    // untouched, so the pick in progress stays as it was.
                                    openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, w.id)
                                    // Returning here keeps the folder out of the batch toggle
                                    // below.
                                    return
                                }
                                if (multiSelectMode.value) {
                                    // A tap on an id already in the set removes it, and any other
                                    // id is added; for example, {a,b} tapped on b becomes {a}, and
                                    // tapped on c becomes {a,b,c}.
                                    batchSelectedIds.value =
                                        if (batchSelectedIds.value.contains(w.id)) batchSelectedIds.value - w.id
                                        else batchSelectedIds.value + w.id
                                    // Batch and single selection are kept mutually exclusive, so
                                    // every single-selection field and the guides are cleared,
                                    // while propertyOpen is left as it is.
                                    selectedId.value = null
                                    selectedDockItem.value = null
                                    selectedChildId.value = null
                                    selectedBarId.value = null
                                    guides.value = emptyList()
                                } else {
                                    // A second tap on the current selection keeps selectedId and
                                    // the panel state; only the child pick is reset.
                                    if (selectedId.value == w.id) {
                                        selectedChildId.value = null
                                        // 再点已选中的文件夹:打开它
                                        if (w.type == WidgetType.FOLDER) {
                                            // Only folders react to a second tap; for other types
                                            // the child reset is the whole effect.
                                            openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, w.id)
                                        }
                                    } else {
                                        selectedId.value = w.id
                                        selectedDockItem.value = null
                                        selectedChildId.value = null
                                        // The property panel closes on each change of selection,
                                        // so it does not stay open over the newly tapped widget.
                                        propertyOpen.value = false
                                        // A single selection replaces any batch or bar selection.
                                        batchSelectedIds.value = emptySet()
                                        selectedBarId.value = null
                                        // Guides are cleared here as in the multi-select branch.
                                        guides.value = emptyList()
                                    }
                                }
                            } else {
                                // 收起所有展示中的自动隐藏组件
                                autoHideShownWidgets(
                                    autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds,
                                    selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin,
                                    widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId,
                                    openFolderId, selectedBarId, selectedDockItem, placement, w.id,
                                )
                                // 点文件夹直接在画布内打开
                                if (w.type == WidgetType.FOLDER) {
                                    // autoHideShownWidgets has already run at this point, so
                                    // folder taps still collapse shown auto-hide widgets.
                                    openFolder(scope, folderClosing, widgets, folderAnimJob, folderAnim, viewport, openFolderId, viewportAnimJob, w.id)
                                    // For folders, returning skips the portal attempt,
                                    // notification clearing, launch marking and
                                    // performWidgetAction.
                                    return
                                }
                                // 跳屏成功时不再进行常规点击分发。
                                if (tryPortalJump(viewport, editMode, portalReturnViewport, portalActiveId, sys, scope, viewportAnimJob, w)) return
                                // 用户点击组件，该组件的通知即被消费 → 清除通知点
                                w.packageName?.let { NotificationHub.clearPackage(it) }
                                // events being null makes tap null, which matters for the second
                                // clause below.
                                val tap = w.events?.tap
                                // True for an explicit OPEN_APP tap, or when there is no tap
                                // event, the type is APP and packageName is not blank. For
                                // example, an APP widget with a package and null events launches;
                                // the same widget with any other tap kind does not, and neither
                                // does one whose packageName is only spaces.
                                val shouldLaunch =
                                    tap?.kind == "OPEN_APP" || (tap == null && w.type == WidgetType.APP && !w.packageName.isNullOrBlank())
                                // 启动应用时记录正在启动的组件。
                                if (shouldLaunch) launchingId.value = w.id
                                // launchingId is set before this call and is not cleared here.
                                // LaunchingIdClearer nulls it only while it still equals the id it
                                // is given, so a late clear for an older launch leaves a newer
                                // mark in place. The positional arguments must keep
                                // performWidgetAction's order; the rest are named.
                                performWidgetAction(
                                    widgets, sys, context, autoHideIds, editMode, dockBars,
                                    autoHideAnim, guides, batchSelectedIds, selectedId,
                                    selectedChildId, eventEditTrigger, propertyOpen,
                                    exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                                    widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
                                    selectedBarId, selectedDockItem, placement, searchOverlayId,
                                    settingsOpen = settingsOpen, recycleOpen = recycleOpen, scope = scope,
                                    drawerOpen = drawerOpen, drawerProgress = drawerProgress, drawerSettled = drawerSettled,
                                    contactsPermLauncher = contactsPermLauncher, contactsOpen = contactsOpen,
                                    contactsPanelEnabled = contactsPanelEnabled, contactsAuthorized = contactsAuthorized,
                                    contacts = contacts, contactsProgress = contactsProgress,
                                    contactsSettled = contactsSettled,
                                    viewport = viewport, viewportAnimJob = viewportAnimJob,
                                    repoOpen = repoOpen, volumePanelOpen = volumePanelOpen, showAnimIds = showAnimIds,
                                    targetWidgetId = w.id, triggerKind = "TAP"
                                )
                            }
    }
}
