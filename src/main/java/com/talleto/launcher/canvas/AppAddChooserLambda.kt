/*
 * Shows the app-add chooser overlay while a pending request exists and wires its pick and cancel
 * callbacks. Content reads pendingAppAdd on each composition: with a request whose payload carries
 * an app, it draws AppAddChooserOverlay; with a request but no app, it clears the request; with no
 * request, it draws nothing. Every constructor value is passed through unchanged to
 * AppAddChooserAction, which handles the pick. Cancel goes to AppAddClearPendingAction, which
 * receives only pendingAppAdd.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Stores references only. Each of these values is forwarded as-is to AppAddChooserAction, so a new
 * state the pick handler needs must be added to both parameter lists.
 */
internal class AppAddChooserLambda(
    private val pendingAppAdd: MutableState<AppAddRequest?>,
    private val context: Context,
    private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<PlacementPayload?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val density: Density,
    private val selectedDockItem: MutableState<String?>,
    private val view: View,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>
) {

    // A BoxScope extension, so it must be called inside a Box. It reads pendingAppAdd.value, so
    // setting or clearing the request recomposes it.
    @Composable
    fun BoxScope.Content() {
    val cp = pendingAppAdd.value
    if (cp != null) {
        val ai = cp.payload.app
        if (ai != null) {
            // onPick is built anew on every composition with req set to the current request.
            // onCancel is remembered per pendingAppAdd holder, so one instance survives
            // recompositions.
            AppAddChooserOverlay(
                app = ai,
                onPick = AppAddChooserAction(
                    req = cp,
                    pendingAppAdd = pendingAppAdd,
                    context = context,
                    notificationAuthorized = notificationAuthorized,
                    permissionHint = permissionHint,
                    placement = placement,
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                    density = density,
                    selectedDockItem = selectedDockItem,
                    view = view,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    guides = guides,
                    batchSelectedIds = batchSelectedIds,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    openFolderId = openFolderId,
                    editMode = editMode,
                    selectedBarId = selectedBarId,
                ),
                onCancel = remember(pendingAppAdd) { AppAddClearPendingAction(pendingAppAdd) },
            )
        } else {
            // A request whose payload has no app cannot be shown. Dropping it here means the next
            // composition draws nothing rather than leaving a stale request.
            pendingAppAdd.value = null
        }
    }
    }
}
