/*
 * Handles a long press on a pinned canvas widget, as a function object of type (WidgetData) ->
 * Unit that can be passed wherever a long-press callback is expected. It keeps references to
 * shared Compose MutableState holders and reads editMode on every call, so the result follows the
 * current mode, not the mode at construction. In edit mode the pressed child becomes the only
 * selection and the property panel opens. Outside edit mode, a child with a longPress event goes
 * to performWidgetAction with the full state set, and a child without one switches the canvas into
 * edit mode and is selected. Because every holder is shared, each write here is visible to
 * anything else observing the same states.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 画布钉住组件的长按处理。
 *  - 编辑模式 → 选中并打开属性面板
 *  - events.longPress 非空 → 触发动作
 *  - 否则 fallback：进入编辑态 + 选中
 */
internal class PinnedWidgetLongPressHandler(
    private val editMode: MutableState<Boolean>,
    private val selectedChildId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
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
    private val selectedBarId: MutableState<String?>,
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
    // Every branch except the action branch ends with selectedChildId equal to child.id. The
    // action branch writes no selection state itself here.
    override fun invoke(child: WidgetData) {
        // This is read fresh on each press because the fallback branch below sets it to true. A
        // first long press on a child without a longPress event enters edit mode and selects it. A
        // second long press on that child lands here and opens the panel.
        if (editMode.value) {
            selectedChildId.value = child.id
            // Clearing selectedId, selectedDockItem and batchSelectedIds keeps exactly one
            // selection. A previous batch of, say, three ids becomes an empty set, and the child
            // is the only selected item.
            selectedId.value = null
            selectedDockItem.value = null
            batchSelectedIds.value = emptySet()
            // Only this branch sets propertyOpen. The fallback branch selects the child but leaves
            // the panel state untouched.
            propertyOpen.value = true
        } else {
            val ev = child.events
            // Because events is nullable, this is false both when the widget has no events at all
            // and when it has events but no longPress. Both cases fall through to the fallback.
            if (ev?.longPress != null) {
                // 与 tap 同一分发，以 "LONG_PRESS" 触发。
                performWidgetAction(
                    sys = sys, context = context, autoHideIds = autoHideIds, editMode = editMode,
                    widgets = widgets, dockBars = dockBars, autoHideAnim = autoHideAnim,
                    guides = guides, batchSelectedIds = batchSelectedIds, selectedId = selectedId,
                    selectedChildId = selectedChildId, eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen, exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin, widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW, widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId, dropTargetId = dropTargetId,
                    openFolderId = openFolderId, selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem, placement = placement,
                    searchOverlayId = searchOverlayId, settingsOpen = settingsOpen,
                    recycleOpen = recycleOpen, scope = scope, drawerOpen = drawerOpen,
                    drawerProgress = drawerProgress, drawerSettled = drawerSettled,
                    contactsPermLauncher = contactsPermLauncher, contactsOpen = contactsOpen,
                    contactsPanelEnabled = contactsPanelEnabled,
                    contactsAuthorized = contactsAuthorized, contacts = contacts,
                    contactsProgress = contactsProgress, contactsSettled = contactsSettled,
                    viewport = viewport, viewportAnimJob = viewportAnimJob, repoOpen = repoOpen,
                    volumePanelOpen = volumePanelOpen, showAnimIds = showAnimIds,
                    targetWidgetId = child.id, triggerKind = "LONG_PRESS"
                )
            } else {
                // 默认 fallback：进入编辑态 + 选中。
                editMode.value = true
                // This repeats the edit-mode selection reset but skips propertyOpen. selectedBarId
                // is not cleared here either.
                selectedChildId.value = child.id
                selectedId.value = null
                selectedDockItem.value = null
                batchSelectedIds.value = emptySet()
            }
        }
    }
}
