/*
 * Routes a tap on a child widget to selection editing while edit mode is on, and to the child's
 * tap action otherwise. Like the long-press handler, it is a (WidgetData) -> Unit that holds
 * shared state holders and reads them when the tap arrives. In edit mode, the multi-select flag
 * decides between toggling the child's membership in the batch set and making it the single
 * selection. Outside edit mode, the whole shared state is forwarded to performWidgetAction with
 * the "TAP" trigger.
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
 * Child-widget tap handler: in edit mode it toggles the batch selection
 * (multi-select) or selects the child; otherwise the child's TAP action runs.
 */
internal class TapHandler(
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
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
    // Edit mode is checked before anything else, so no action runs and no notification clearing
    // happens while the user is editing.
    override fun invoke(child: WidgetData) {
        if (editMode.value) {
            if (multiSelectMode.value) {
                // In multi-select mode: toggle selection
                val ids = batchSelectedIds.value
                // The set is rebuilt rather than mutated, so assigning the new value is what
                // notifies readers of the state. For example, with {a, b} selected, tapping b
                // gives {a} and tapping c gives {a, b, c}.
                batchSelectedIds.value = if (ids.contains(child.id)) ids - child.id else ids + child.id
                // Batch toggling clears the single-child selection and the guides, which keeps the
                // two selection modes from showing at once.
                selectedChildId.value = null
                guides.value = emptyList()
            } else {
                // Single selection clears the other selection kinds and closes the property panel,
                // whereas a long press in edit mode opens it.
                selectedChildId.value = child.id
                selectedId.value = null
                selectedDockItem.value = null
                selectedBarId.value = null
                batchSelectedIds.value = emptySet()
                propertyOpen.value = false
            }
            return
        }
        // Outside edit mode: clear the package's notifications, then run the child widget's tap action
        child.packageName?.let { pkg -> NotificationHub.clearPackage(pkg) }
        // Unlike the long-press path, there is no edit-mode fallback here. The action is
        // dispatched even when the child defines no tap event, and performWidgetAction is left to
        // handle that case.
        performWidgetAction(widgets, sys, context, autoHideIds, editMode, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds, child.id, "TAP")
    }
}
