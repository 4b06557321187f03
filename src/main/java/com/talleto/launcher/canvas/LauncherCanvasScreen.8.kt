/*
 * Turns taps and gestures on the launcher canvas into state changes and system actions. The
 * functions take Compose state holders as parameters and write to them directly, so every caller
 * shares one set of screen state rather than a copy. performGestureBinding looks up the action
 * bound to a gesture and hands it to ActionExecutor, with performLauncherOp as the handler for
 * launcher-side op strings. autoHideShownWidgets runs after a tap and hides widgets that were
 * shown only for a while. boundGestureValue reads a two-finger binding from the settings.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Hides the auto-hide widgets again after a tap, unless the tap belongs to them or the
// tapped widget's own action is to hide widgets.
private fun autoHideShownWidgets(
    autoHideIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    autoHideAnim: MutableState<Boolean>,
    alignGuides: MutableState<List<AlignGuide>>,
    batchIds: MutableState<Set<String>>,
    dragTargetId: MutableState<String?>,
    resizeTargetId: MutableState<String?>,
    rotateTargetId: MutableState<String?>,
    gridSnap: MutableState<Boolean>,
    shownWidgets: MutableState<List<WidgetData>>,
    recycleEntries: MutableState<List<RecycleBinEntry>>,
    dockSlot: MutableState<Int>,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
    hoverId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    anchorId: MutableState<String?>,
    pendingId: MutableState<String?>,
    pendingDockId: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    tappedId: String?,
    gesture: String,
) {
    // Nothing is pending when the set is empty, and edit mode keeps widgets visible so they can be
    // changed.
    if (autoHideIds.value.isEmpty() || editMode.value) return
    // A tap on one of the shown widgets must leave them visible; otherwise the user could not use
    // them.
    val tappedSpecial = tappedBelongsToAutoHide(autoHideIds, widgets, tappedId)
    if (tappedSpecial) return
    // A null id means the tap hit no widget, so the short-circuit skips the action lookup and the
    // widgets are hidden.
    val keepHidden = tappedId != null && run {
        // Canvas widgets are searched first.
        val tappedWidget = widgets.value.find { it.id == tappedId }
        // The Elvis operator also moves to the dock search when a canvas widget matches but has no
        // action for this gesture, so a dock widget with the same id can still supply the action.
        val action = tappedWidget?.events?.actionFor(gesture)
            ?: dockBars.value.asSequence()
                .flatMap { it.widgets.asSequence() }
                .find { it.id == tappedId }
                ?.events?.actionFor(gesture)
        // A missing action gives null, which is not equal to the string, so the result is false.
        action?.kind == "HIDE_WIDGETS"
    }
    // If the tapped widget's own action hides widgets, that action does the work, and hiding here
    // as well would repeat it.
    if (keepHidden) return
    // The hide goes through runEdit with the full set of editing state. The lambda passes the
    // pending ids, true, and the current animation flag to setTargetsHidden.
    runEdit(
        widgets, dockBars, alignGuides, batchIds, dragTargetId, resizeTargetId, rotateTargetId, gridSnap,
        shownWidgets, recycleEntries, dockSlot, dragX, dragY, hoverId, dropTargetId, anchorId, editMode,
        pendingId, pendingDockId, placement,
    ) { setTargetsHidden(autoHideIds.value, true, autoHideAnim.value) }
    // Clearing the set after hiding means the next tap returns early at the first check.
    autoHideIds.value = emptySet()
}

/**
 * Handles one launcher op string by writing to the given state or calling SystemOps, drawer,
 * contacts or viewport helpers.
 */
private fun performLauncherOp(
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    ops: SystemOps,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    context: Context,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    editMode: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    propertyOpen: MutableState<Boolean>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    op: String,
) {
    // The when has no else branch, so an unknown op string does nothing.
    when (op) {
        "WIFI_TOGGLE" -> ops.toggleWifi()
        "BLUETOOTH_TOGGLE" -> ops.toggleBluetooth()
        "MOBILE_DATA_TOGGLE" -> ops.toggleMobileData()
        "HOTSPOT_TOGGLE" -> ops.toggleHotspot()
        "DND_TOGGLE" -> ops.toggleDndMode()
        "AIRPLANE_TOGGLE" -> ops.toggleAirplane()
        "CLEAR_MEMORY" -> ops.clearMemoryNow()
        "ROTATE_TOGGLE" -> ops.toggleRotate()
        "AUTO_BRIGHTNESS_TOGGLE" -> ops.toggleAutoBrightness()
        "OPEN_CONTACTS" -> openContacts(
            ops,
            context,
            contactsPermLauncher,
            scope,
            contactsOpen,
            contactsPanelEnabled,
            contactsAuthorized,
            contacts,
            contactsProgress,
            contactsSettled,
        )
        "OPEN_RECYCLE" -> recycleOpen.value = true
        "OPEN_DRAWER" -> openDrawer(ops, scope, drawerOpen, drawerProgress, drawerSettled)
        "GO_HOME" -> goHome(viewport, ops, scope, viewportAnimJob)
        "OPEN_SETTINGS" -> if (!settingsOpen.value) settingsOpen.value = true
        "OPEN_REPO" -> repoOpen.value = true
        "VOLUME_PANEL" -> volumePanelOpen.value = true
        "TOGGLE_EDIT" -> {
            // Flips edit mode. The cleanup below runs only when this flip leaves edit mode.
            editMode.value = !editMode.value
            // On leaving edit mode, the single selection, dock selection, batch selection and
            // property panel are all reset, so no selection carries over into normal use.
            if (!editMode.value) {
                selectedId.value = null
                selectedDockItem.value = null
                batchSelectedIds.value = emptySet()
                propertyOpen.value = false
            }
        }
    }
}

/**
 * Returns false when the gesture has no bound action. Otherwise it returns whatever
 * ActionExecutor.execute reports.
 */
fun performGestureBinding(
    context: Context,
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    ops: SystemOps,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    editMode: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    propertyOpen: MutableState<Boolean>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    gesture: String,
): Boolean {
    // GestureBinding.toAction giving null means nothing is bound, so the function stops before
    // ActionExecutor is reached.
    val action = GestureBinding.toAction(gesture) ?: return false
    // The lambda passes every state holder through unchanged, so any op string that ActionExecutor
    // sends back is handled by performLauncherOp.
    return ActionExecutor.execute(context, action) { op: String ->
        performLauncherOp(
            settingsOpen = settingsOpen,
            recycleOpen = recycleOpen,
            ops = ops,
            scope = scope,
            drawerOpen = drawerOpen,
            drawerProgress = drawerProgress,
            drawerSettled = drawerSettled,
            context = context,
            contactsPermLauncher = contactsPermLauncher,
            contactsOpen = contactsOpen,
            contactsPanelEnabled = contactsPanelEnabled,
            contactsAuthorized = contactsAuthorized,
            contacts = contacts,
            contactsProgress = contactsProgress,
            contactsSettled = contactsSettled,
            viewport = viewport,
            viewportAnimJob = viewportAnimJob,
            editMode = editMode,
            selectedId = selectedId,
            selectedDockItem = selectedDockItem,
            batchSelectedIds = batchSelectedIds,
            propertyOpen = propertyOpen,
            repoOpen = repoOpen,
            volumePanelOpen = volumePanelOpen,
            op = op,
        )
    }
}

/**
 * Returns the stored binding for a two-finger swipe, or null when none applies.
 */
fun boundGestureValue(settings: State<LauncherSettings>, index: Int, up: Boolean): String? {
    // Any index above 2 gives null without reading the settings.
    if (index > 2) return null
    // The key depends only on the direction. For example, index 0 or index 2 with up set both read
    // "two_up".
    val key = if (up) "two_up" else "two_down"
    // A key absent from the bindings map gives null.
    val value = settings.value.gestureBindings[key] ?: return null
    // A stored value counts only if GestureBinding.isBound accepts it; otherwise takeIf turns it
    // into null.
    return value.takeIf { GestureBinding.isBound(it) }
}
