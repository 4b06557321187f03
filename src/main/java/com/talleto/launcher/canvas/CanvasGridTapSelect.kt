/*
 * Handles a selecting tap on the canvas as an (Offset) -> Unit callback. The hit test runs first
 * on every tap, and then exactly one of three exclusive branches may act: close an open folder,
 * clear the selection in edit mode, or run autoHideShownWidgets outside edit mode. A tap on a
 * widget in edit mode matches no branch and changes nothing here. It shares the same MutableState
 * objects as the home tap handler, but never locks the screen or calls goHome.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 画布点击的"选中"动作：打开着文件夹时先关闭；编辑态下点空白取消一切选中；
 * 非编辑态收起自动隐藏挂件的显示（命中的那个挂件除外）。
 */
internal class CanvasGridTapSelect(
    // —— 参数较多，不逐参注释，只说明意图 ——
    // viewport/pointerInput/widgets/editMode/notifications：点击命中判定所需。
    // openFolderId/scope/folderClosing/folderAnimJob/folderAnim：关文件夹所需。
    // selectedId/selectedDockItem/batchSelectedIds/propertyOpen：取消选中所需的状态。
    // autoHideIds/dockBars/autoHideAnim/guides/selectedChildId/eventEditTrigger/
    // exitingWidgets/recycleBin/widgetPinch*/enteringId/dropTargetId/selectedBarId/placement：
    //   non-edit 态关自动隐藏显示所需。
    private val viewport: MutableState<ViewportState>,
    private val pointerInput: PointerInputScope,
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val openFolderId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val propertyOpen: MutableState<Boolean>,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Computed before the folder check, so the hit test also runs when a folder is open, even
        // though that branch never uses the result.
        val data = hitWidget(viewport, pointerInput, widgets, editMode, notifications, offset)
        // Folder closing wins over selection: with a folder open, an empty tap in edit mode does
        // not clear the selection.
        if (openFolderId.value != null) {
            closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
        } else if (editMode.value && data == null) {
            // Clears the single-widget and dock-item selection together, so neither survives an
            // empty tap.
            selectedId.value = null; selectedDockItem.value = null
            // The batch set is replaced with a new empty set rather than emptied in place, and the
            // property panel is closed.
            batchSelectedIds.value = emptySet(); propertyOpen.value = false
        } else if (!editMode.value) {
            // except is the hit widget's id or null. Example: a tap on widget "w1" passes "w1",
            // while an empty tap passes null, just as the home handler does.
            autoHideShownWidgets(autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin,
                widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, except = data?.id)
        }
    }
}
