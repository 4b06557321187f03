/*
 * Runs the canvas's short-lived navigation steps. It flies the viewport to a widget's stored
 * portal view, records the current view as a widget's portal, resets every edit-mode flag, and
 * animates the drawer and contacts panels. Each function reads and writes Compose MutableState
 * holders owned by the caller and starts animations on the caller's CoroutineScope. The open paths
 * set the open flag at once and lock the refresh rate to its maximum, and the settled flag turns
 * true only after the open tween completes. Closing reverses this order, releasing the refresh
 * rate last.
 */
package com.talleto.launcher.canvas

import android.Manifest
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlin.collections.emptyList
import kotlin.collections.emptySet
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Portal jumps, the portal confirmation, leaving edit mode, and the drawer and contacts panels.

/**
 * Flies the viewport to the widget's saved portal view. Returns false when the widget has no
 * portal, is a folder, or the canvas is in edit mode.
 */
internal fun tryPortalJump(
    viewport: MutableState<ViewportState>,
    editing: MutableState<Boolean>,
    savedViewport: MutableState<ViewportState>,
    portalTargetId: MutableState<String?>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportJob: MutableState<Job?>,
    data: WidgetData,
): Boolean {
    // Portals apply only to non-folder widgets outside edit mode; returning false lets the caller
    // handle the tap another way.
    if (data.portalEnabled && data.type != WidgetType.FOLDER && !editing.value) {
        // The pre-jump viewport is kept in savedViewport, and portalTargetId records which widget
        // the flight belongs to.
        savedViewport.value = viewport.value
        portalTargetId.value = data.id
        // The origin is captured once, so every frame blends from the same start even though
        // viewport.value changes during the flight.
        val start = viewport.value
        val spec = tween<Float>(650, easing = emphasizedEasing)
        animateViewport(ops, scope, viewportJob) {
            coroutineScope {
                // Interpolate from the starting viewport towards the portal view.
                val progress = Animatable(0f)
                // Each frame blends linearly by t. For example, with a start centerX of 0, a
                // portal centerX of 400 and t of 0.5, the frame centers at 200. Scale blends the
                // same way, and the 650 ms tween shapes how t advances.
                progress.animateTo(1f, spec) {
                    val t = value
                    viewport.value = start.copy(
                        centerX = start.centerX + (data.portalCenterX - start.centerX) * t,
                        centerY = start.centerY + (data.portalCenterY - start.centerY) * t,
                        scale = start.scale + (data.portalScale - start.scale) * t,
                    )
                }
            }
        }
        // True is returned as soon as the flight is launched, not when it lands.
        return true
    }
    return false
}

/** Stores the current viewport as the portal target of the pending widget. */
internal fun confirmPortalTarget(
    viewport: MutableState<ViewportState>,
    context: Context,
    pendingPortalId: MutableState<String?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    isGesturing: MutableState<Boolean>,
    isRotating: MutableState<Boolean>,
    view: View,
) {
    // Nothing happens unless a widget is waiting for a portal. The pending id is cleared before
    // use, so a repeated confirm does nothing.
    val widgetId = pendingPortalId.value ?: return
    pendingPortalId.value = null
    val current = viewport.value
    // The layout is snapshotted before the update, so undo restores the widget as it was before
    // the portal.
    pushUndoBefore(undoStack, isGesturing, isRotating, captureLayoutState(widgets, dockBars, recycleBin))
    updateWidget(widgets, view, viewport, widgetId) {
        it.copy(
            portalEnabled = true,
            portalCenterX = current.centerX,
            portalCenterY = current.centerY,
            portalScale = current.scale.coerceIn(0.2f, 3.0f),
        )
    }
    Toast.makeText(context, "传送点已记录：点击文件夹将飞往此处", Toast.LENGTH_SHORT).show()
}

/** Leaves edit mode, clears every transient edit state and closes the open folder. */
internal fun exitEditMode(
    editing: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    hoverId: MutableState<String?>,
    snapTargetId: MutableState<String?>,
    dragId: MutableState<String?>,
    selectedIds: MutableState<Set<String>>,
    menuOpen: MutableState<Boolean>,
    swapPair: MutableState<Pair<String, String>?>,
    editTarget: MutableState<String?>,
    toolbarOpen: MutableState<Boolean>,
    marquee: MutableState<MarqueeRect?>,
    marqueeSelection: MutableState<Set<String>>,
    dropTargetId: MutableState<String?>,
    alignGuides: MutableState<List<AlignGuide>>,
    deleteArmed: MutableState<Boolean>,
    groupId: MutableState<String?>,
    resizeId: MutableState<String?>,
    previewId: MutableState<String?>,
    targetId: MutableState<String?>,
    swapPreview: MutableState<Pair<String, String>?>,
    highlightId: MutableState<String?>,
    focusedId: MutableState<String?>,
    dragActive: MutableState<Boolean>,
    scope: CoroutineScope,
    folderId: MutableState<String?>,
    folderOpen: MutableState<Boolean>,
    folderJob: MutableState<Job?>,
    folderProgress: Animatable<Float, AnimationVector1D>,
) {
    // Every transient flag is cleared in one pass, so no selection, drag, marquee, guide or
    // preview carries over into normal mode. The folder close is started last.
    editing.value = false
    selectedId.value = null
    hoverId.value = null
    snapTargetId.value = null
    dragId.value = null
    selectedIds.value = emptySet()
    menuOpen.value = false
    swapPair.value = null
    editTarget.value = null
    toolbarOpen.value = false
    marquee.value = null
    marqueeSelection.value = emptySet()
    dropTargetId.value = null
    alignGuides.value = emptyList()
    deleteArmed.value = false
    groupId.value = null
    resizeId.value = null
    previewId.value = null
    targetId.value = null
    swapPreview.value = null
    highlightId.value = null
    focusedId.value = null
    dragActive.value = false
    closeFolder(scope, folderId, folderOpen, folderJob, folderProgress)
}

private fun openDrawer(
    ops: SystemOps,
    scope: CoroutineScope,
    openState: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>,
    settledState: MutableState<Boolean>,
) {
    // A call while the drawer is already open is ignored, so the animation never restarts
    // mid-flight.
    if (openState.value) return
    openState.value = true
    // The maximum refresh rate is held for as long as the drawer is open; only closeDrawer sets it
    // back to AUTO.
    ops.setWindowRefreshRate(RefreshRatePolicy.LOCK_MAX)
    scope.launch {
        // Progress restarts from zero on each open. If the tween is cancelled, settledState stays
        // false, because the next line is never reached.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(320, easing = emphasizedEasing))
        settledState.value = true
    }
}

internal fun closeDrawer(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    ops: SystemOps,
    openState: MutableState<Boolean>,
    settledState: MutableState<Boolean>,
) {
    // openState stays true through the 260 ms close, so openDrawer ignores calls until the flags
    // clear. The refresh rate is released after that.
    scope.launch {
        progress.animateTo(0f, tween(260, easing = emphasizedEasing))
        openState.value = false
        settledState.value = false
        ops.setWindowRefreshRate(RefreshRatePolicy.AUTO)
    }
}

private fun openContacts(
    ops: SystemOps,
    context: Context,
    contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    openState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    permissionState: MutableState<Boolean>,
    contactsState: MutableState<List<ContactInfo>?>,
    progress: Animatable<Float, AnimationVector1D>,
    settledState: MutableState<Boolean>,
) {
    if (openState.value) return
    openState.value = true
    // Loading is marked before the permission check, so the panel opens in a loading state
    // whichever branch follows.
    loadingState.value = true
    ops.setWindowRefreshRate(RefreshRatePolicy.LOCK_MAX)

    val hasPermission = ContactListProvider.hasReadPermission(context)
    permissionState.value = hasPermission

    if (permissionState.value) {
        // Contacts load only once while permission is held; any non-null list, even an empty one,
        // is reused.
        if (contactsState.value == null) {
            loadContactsAsync(scope, context, contactsState, loadingState)
        }
    } else {
        // Without permission, only the system request is started. The outcome goes to
        // contactsLauncher's callback, and loadingState is left true here.
        contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    // The panel animates open alongside the load or permission prompt rather than waiting for
    // either.
    scope.launch {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(320, easing = emphasizedEasing))
        settledState.value = true
    }
}
