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
    savedViewport: MutableState<ViewportState?>,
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
                // portalX of 400 and t of 0.5, the frame centers at 200. Scale blends the
                // same way, and the 650 ms tween shapes how t advances.
                progress.animateTo(1f, spec) {
                    val t = value
                    viewport.value = start.copy(
                        centerX = start.centerX + (data.portalX - start.centerX) * t,
                        centerY = start.centerY + (data.portalY - start.centerY) * t,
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
            portalX = current.centerX,
            portalY = current.centerY,
            portalScale = current.scale.coerceIn(0.2f, 3.0f),
        )
    }
    Toast.makeText(context, "传送点已记录：点击文件夹将飞往此处", Toast.LENGTH_SHORT).show()
}
