/*
 * Implements the `(String) -> Unit` function type, so the canvas can use an instance wherever a
 * per-widget double-tap callback that takes a widget id is expected. The constructor only stores
 * references to shared Compose state, the coroutine scope, the drawer and contacts animations, and
 * the contacts permission launcher. On each call, the handler passes all of these, plus the tapped
 * id and a fixed trigger string, to `performWidgetAction`. Because the `MutableState` objects are
 * shared by reference, any writes `performWidgetAction` makes to them land in the screen's own
 * state and trigger recomposition there.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.Job

/**
 * Double-tap handler for widgets: outside edit mode it performs the widget's
 * action with the "DOUBLE_TAP" trigger.
 */
internal class LauncherCanvasScreenDoubleTapAction(
    private val editMode: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
    private val sys: SystemOps,
    private val context: android.content.Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<com.talleto.launcher.data.DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<com.talleto.launcher.data.RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val searchOverlayId: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerProgress: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsPanelEnabled: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>,
    private val contacts: MutableState<List<ContactInfo>>,
    private val contactsProgress: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>,
) : (String) -> Unit {
    // The handler reads `editMode.value` at tap time, not at construction time, so toggling edit
    // mode changes how later taps behave without rebuilding this object. When edit mode is on, the
    // tap is dropped here entirely, with no selection or other state change.
    override fun invoke(id: String) {
        // Non-edit double-tap performs the widget's action.
        if (!editMode.value) {
            // Arguments are positional and follow `performWidgetAction`'s parameter order, which
            // differs from the constructor's; for example, `editMode` comes after `autoHideIds`
            // here. Many parameters share a type such as `MutableState<String?>` or
            // `MutableState<Boolean>`, so swapping two of them would still compile. The widget id
            // and the `"DOUBLE_TAP"` trigger are always the final two arguments.
            performWidgetAction(
                widgets, sys, context, autoHideIds, editMode, dockBars,
                autoHideAnim, guides, batchSelectedIds, selectedId,
                selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets,
                recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                enteringId, dropTargetId, openFolderId, selectedBarId,
                selectedDockItem, placement, searchOverlayId, settingsOpen,
                recycleOpen, scope,
                drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher,
                contactsOpen, contactsPanelEnabled, contactsAuthorized,
                contacts, contactsProgress, contactsSettled,
                viewport, viewportAnimJob, repoOpen, volumePanelOpen,
                showAnimIds, id, "DOUBLE_TAP",
            )
        }
    }
}
