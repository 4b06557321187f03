/*
 * Turns raw pointer input on the launcher canvas into launcher actions by building handler objects
 * and lambdas from the caller's shared Compose state, then handing them all to
 * detectCanvasGestures. Nothing is installed while input is inactive. Pinch and fling handlers
 * share the viewport and its animation job with the down handler. Multi-finger swipes resolve
 * through the gesture bindings in the current settings, and a triple tap opens settings. When a
 * gesture ends, the pinch flags are cleared and the window refresh-rate lock is released.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every piece of canvas state arrives as a State or MutableState holder. The handlers built here
 * read .value when a gesture fires, and their writes reach the caller's holders.
 */
@Suppress("CyclomaticComplexMethod")
internal suspend fun PointerInputScope.canvasPointerInput(
    inputActive: Boolean,
    topEdgeHeightPx: Float,
    viewportAnimJob: MutableState<Job?>,
    density: Density,
    viewport: MutableState<ViewportState>,
    editMode: MutableState<Boolean>,
    openFolderId: MutableState<String?>,
    selectedId: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    widgetPinchLive: MutableState<Boolean>,
    widgetTwoFingerMode: MutableState<Int>,
    widgetPinchDir: MutableState<Int>,
    widgetTwoFingerPanDist: MutableState<Float>,
    widgets: MutableState<List<WidgetData>>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    widgetPinchUndoPushed: MutableState<Boolean>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    selectedChildId: MutableState<String?>,
    eventEditTrigger: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    exitingWidgets: MutableState<List<WidgetData>>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    barPinchLive: MutableState<Boolean>,
    barPinchId: MutableState<String?>,
    barPinchDir: MutableState<Int>,
    barTwoFingerMode: MutableState<Int>,
    barTwoFingerPanDist: MutableState<Float>,
    barPinchBaseW: MutableState<Float>,
    barPinchBaseH: MutableState<Float>,
    barPinchBaseX: MutableState<Float>,
    barPinchBaseY: MutableState<Float>,
    view: View,
    sys: SystemOps,
    coroutineScope: CoroutineScope,
    marquee: MutableState<MarqueeRect?>,
    context: Context,
    currentSettings: State<LauncherSettings>,
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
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
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>
) {
    // Returning here means no gesture detection runs in this pointer-input block until it is
    // started again with inputActive true.
    if (!inputActive) return
    // This handler is given to the detector as onDown and holds the same viewportAnimJob holder
    // that the fling handler receives.
    val onCancelAnim = ViewportJobCanceller(viewportAnimJob)
    // The pinch handler gets this PointerInputScope plus the widget and dock-bar pinch state.
    // onPinchReset later clears the widgetPinchUndoPushed, widgetPinchLive, barPinchLive and
    // barPinchId holders it shares with it.
    val onPinch = PinchGestureHandler(density, this, viewport, editMode, openFolderId, selectedId, selectedBarId, widgetPinchLive, widgetTwoFingerMode, widgetPinchDir, widgetTwoFingerPanDist, widgets, widgetPinchBaseW, widgetPinchBaseH, widgetPinchUndoPushed, dockBars, recycleBin, undoRedo, canUndo, canRedo, guides, batchSelectedIds, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, enteringId, dropTargetId, selectedDockItem, placement, barPinchLive, barPinchId, barPinchDir, barTwoFingerMode, barTwoFingerPanDist, barPinchBaseW, barPinchBaseH, barPinchBaseX, barPinchBaseY, view)
    // The fling handler shares viewportAnimJob with the down handler, so both work through one job
    // holder.
    val onFling = FlingViewportHandler(viewport, sys, coroutineScope, viewportAnimJob)
    // This check is built from the marquee holder and is passed to the detector as shouldYield.
    val marqueeActive = MarqueeActiveCheck(marquee)
    // The top edge height is in pixels and is passed unchanged as topEdgeHeight.
    val onTopEdge = topEdgeHeightPx
    val onOpenSettings = OpenSettingsAction(settingsOpen)
    // Runs the action bound to a gesture; only outside edit mode and with no folder open
    val onMenuChoice: (Int, Boolean) -> Boolean = { gesture, twoFinger ->
        var handled = false
        if (!editMode.value && openFolderId.value == null) {
            // The lookup keys on both the gesture number and the two-finger flag, so the same
            // gesture can have different bindings for different finger counts.
            val binding = boundGestureValue(currentSettings, gesture, twoFinger)
            // With no binding, handled stays false and the lambda reports the swipe as not
            // handled.
            if (binding != null) {
                // The panel, drawer, contacts and viewport holders are passed so the bound action
                // can change any of them.
                performGestureBinding(context, settingsOpen, recycleOpen, sys, coroutineScope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, editMode, selectedId, selectedDockItem, batchSelectedIds, propertyOpen, repoOpen, volumePanelOpen, binding)
                handled = true
            }
        }
        handled
    }
    // This runs as onGestureEnd. It unlocks the refresh rate and clears the pinch flags, so the
    // next gesture starts with no pinch live and no bar pinch target. The trailing Unit gives the
    // lambda a Unit result.
    val onPinchReset = {
        sys.setWindowRefreshRateLocked(false)
        widgetPinchUndoPushed.value = false
        widgetPinchLive.value = false
        barPinchLive.value = false
        barPinchId.value = null
        Unit
    }
    // The triple-tap lambda always returns true after opening settings. The multi-finger swipe
    // result comes from onMenuChoice.
    detectCanvasGestures(
        onDown = onCancelAnim, onGesture = onPinch,
        onFling = onFling, shouldYield = marqueeActive, topEdgeHeight = onTopEdge,
        onTopEdgeSwipeDown = PullDownNotificationsAction(context, currentSettings),
        onTripleTap = { onOpenSettings(); true }, onMultiFingerSwipe = onMenuChoice,
        onGestureEnd = onPinchReset
    )
}
