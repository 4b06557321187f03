/*
 * Turns a long press on a child widget into either a selection change or a dispatched action,
 * depending on whether edit mode is on when the press arrives. The class is itself a (WidgetData)
 * -> Unit, so an instance can be passed wherever a plain child callback is expected. Every
 * constructor argument is a shared state holder or service kept by reference and read only at call
 * time, so the handler acts on the canvas state current at the moment of the press. Outside edit
 * mode, all of that state is forwarded to performWidgetAction together with the child id.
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
 * Child-widget long-press handler: edit mode selects the child; otherwise the
 * child's long-press action runs (no event → enter edit mode).
 */
internal class LongPressHandler(
    private val editMode: MutableState<Boolean>,
    private val selectedChildId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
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
    // Each call ends in exactly one of three outcomes: edit-mode selection of the child, the
    // child's configured long-press action, or a switch into edit mode with this child selected.
    override fun invoke(child: WidgetData) {
        if (editMode.value) {
            // In edit mode: select this child
            selectedChildId.value = child.id
            // Selecting the child clears the top-level widget, dock item, bar and batch
            // selections, so only one kind of selection is active at a time. It also opens the
            // property panel, whereas a tap in edit mode closes it.
            selectedId.value = null
            selectedDockItem.value = null
            selectedBarId.value = null
            batchSelectedIds.value = emptySet()
            propertyOpen.value = true
            return
        }
        // In runtime mode: run the child widget's longpress action; if
        // no event, open edit mode so the user can configure the widget
        val cev = child.events
        // A null events object and an events object with no long-press entry are treated alike:
        // both fall through to the branch that enters edit mode.
        if (cev?.longPress != null) {
            // The "LONG_PRESS" trigger makes performWidgetAction use the long-press event, not
            // the tap event.
            performWidgetAction(widgets, sys, context, autoHideIds, editMode, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds, child.id, "LONG_PRESS")
        } else {
            // With no long-press action, edit mode is switched on and the child is selected in the
            // same call, so the press takes the user straight to this child. The property panel
            // flag is left as it was.
            editMode.value = true
            selectedChildId.value = child.id
            selectedId.value = null
            selectedDockItem.value = null
            batchSelectedIds.value = emptySet()
        }
    }
}
