/*
 * Turns a tap on empty canvas into a "go home" action, used as an (Offset) -> Unit callback. An
 * open folder takes priority: the tap only closes it and nothing else runs. Otherwise hitWidget
 * decides whether the offset lands on a widget, and a tap on a widget does nothing here. A tap on
 * empty canvas first runs autoHideShownWidgets over the shared state, then either locks the screen
 * or calls goHome. All state is held as MutableState references shared with the caller, so the
 * helpers work on the caller's live state.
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
 * 画布空白处点击的"回主界面"动作：关文件夹 / 关自动隐藏显示 /（回主界面或锁屏）。
 */
internal class CanvasGridTapHome(
    private val lockGesture: Boolean,
    private val sys: SystemOps,
    // —— 参数较多，不逐参注释，只说明意图 ——
    // openFolderId/scope/folderClosing/folderAnimJob/folderAnim：关文件夹所需的状态与协程。
    // viewport/pointerInput/widgets/editMode/notifications：点击命中判定所需（命中挂件就不触发本动作）。
    // autoHideIds/dockBars/autoHideAnim/guides/batchSelectedIds/selectedId/...：关自动隐藏显示所需。
    // eventEditTrigger/propertyOpen/exitingWidgets/recycleBin/widgetPinch*/enteringId/...：同上。
    // viewportAnimJob：goHome 所需。
    private val openFolderId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val viewport: MutableState<ViewportState>,
    private val pointerInput: PointerInputScope,
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val viewportAnimJob: MutableState<Job?>
) : (Offset) -> Unit {
    // The tap position is used only for the hit test; closing a folder, auto-hide and going home
    // all ignore where the tap landed.
    override fun invoke(offset: Offset) {
        // The folder test comes before hit testing, so while a folder is open a tap anywhere, even
        // over a widget, only closes the folder and never reaches the lock or home step.
        if (openFolderId.value != null) {
            closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
        } else if (hitWidget(viewport, pointerInput, widgets, editMode, notifications, offset) == null) {
            // except is null because this branch runs only when nothing was hit, so there is no
            // widget id to pass, unlike the select handler.
            autoHideShownWidgets(autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin,
                widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, except = null)
            // Runs after the auto-hide call, so lock or home is always the last step; lockGesture
            // is fixed per instance, so switching behaviour needs a new handler.
            if (lockGesture) sys.lockScreenNow() else goHome(viewport, sys, scope, viewportAnimJob)
        }
    }
}
