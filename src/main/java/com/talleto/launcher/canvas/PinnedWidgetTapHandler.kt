/*
 * Handles a single tap on a pinned canvas widget as a (WidgetData) -> Unit function object that
 * shares Compose state holders with the rest of the canvas. Edit mode is read on every tap. With
 * multi-select on, the tap toggles the child's id in batchSelectedIds and clears the single-item
 * selections; with multi-select off, the child becomes the only selection. Neither edit-mode path
 * opens the property panel; the long-press handler is what sets it open. Outside edit mode the tap
 * calls NotificationHub.clearPackage for the child's package name, if it has one, then forwards to
 * performWidgetAction with the same arguments the long-press handler uses, but with trigger kind
 * "TAP".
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
import com.talleto.launcher.notify.NotificationHub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 画布钉住组件的单击处理：
 *  - 编辑模式 → 选中该组件（单选/多选由 multiSelectMode 决定）
 *  - 默认模式 → 走 performStandaloneAction（独立 widget 不在编辑模式也能响应）。
 *    若组件带包名，先 clearPackage 清掉该包名的通知徽标
 */
internal class PinnedWidgetTapHandler(
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedChildId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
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
    private val scope: CoroutineScope,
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
    private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>
) : (WidgetData) -> Unit {
    // multiSelectMode is consulted only inside edit mode. Outside edit mode a tap runs the action
    // even while multiSelectMode is still true.
    override fun invoke(child: WidgetData) {
        if (editMode.value) {
            if (multiSelectMode.value) {
                // Toggle example: with batchSelectedIds {a, b}, tapping b gives {a} and tapping c
                // gives {a, b, c}. Set semantics mean an id is never held twice.
                batchSelectedIds.value =
                    if (batchSelectedIds.value.contains(child.id))
                        batchSelectedIds.value - child.id
                    else batchSelectedIds.value + child.id
                // All four single-selection holders are cleared, including selectedBarId, so
                // during multi-select the batch set is the only selection.
                selectedChildId.value = null
                selectedId.value = null
                selectedDockItem.value = null
                selectedBarId.value = null
                // Forced to false, so a panel left open by a long press closes as soon as batch
                // toggling starts.
                propertyOpen.value = false
            } else {
                // The child replaces any prior selection, and the batch set is emptied. Leaving
                // multi-select and tapping therefore collapses a batch of any size to this one
                // child. selectedBarId is not cleared on this path.
                selectedChildId.value = child.id
                selectedId.value = null
                selectedDockItem.value = null
                batchSelectedIds.value = emptySet()
                // The panel closes even when the tapped child is already selected. Reopening it
                // takes a long press in edit mode.
                propertyOpen.value = false
            }
        } else {
            // 通知徽标清理：徽标 key 用包名，tap 时立即清掉。
            val pkgToClear = child.packageName
            // This runs before performWidgetAction, so it has already happened even if the action
            // throws. Widgets whose packageName is null skip it.
            if (pkgToClear != null) NotificationHub.clearPackage(pkgToClear)
            // Unlike long press, there is no events check here. Every tap outside edit mode
            // reaches performWidgetAction, while a long press reaches it only when
            // events.longPress is set. The holders are passed by reference, so any state the
            // action changes is the shared canvas state.
            performWidgetAction(
                sys = sys, context = context, autoHideIds = autoHideIds, editMode = editMode,
                widgets = widgets, dockBars = dockBars, autoHideAnim = autoHideAnim,
                guides = guides, batchSelectedIds = batchSelectedIds, selectedId = selectedId,
                selectedChildId = selectedChildId, eventEditTrigger = eventEditTrigger,
                propertyOpen = propertyOpen, exitingWidgets = exitingWidgets,
                recycleBin = recycleBin, widgetPinchDir = widgetPinchDir,
                widgetPinchBaseW = widgetPinchBaseW, widgetPinchBaseH = widgetPinchBaseH,
                enteringId = enteringId, dropTargetId = dropTargetId, openFolderId = openFolderId,
                selectedBarId = selectedBarId, selectedDockItem = selectedDockItem,
                placement = placement, searchOverlayId = searchOverlayId,
                settingsOpen = settingsOpen, recycleOpen = recycleOpen, scope = scope,
                drawerOpen = drawerOpen, drawerProgress = drawerProgress,
                drawerSettled = drawerSettled, contactsPermLauncher = contactsPermLauncher,
                contactsOpen = contactsOpen, contactsPanelEnabled = contactsPanelEnabled,
                contactsAuthorized = contactsAuthorized, contacts = contacts,
                contactsProgress = contactsProgress, contactsSettled = contactsSettled,
                viewport = viewport, viewportAnimJob = viewportAnimJob, repoOpen = repoOpen,
                volumePanelOpen = volumePanelOpen, showAnimIds = showAnimIds,
                targetWidgetId = child.id, triggerKind = "TAP"
            )
        }
    }
}
