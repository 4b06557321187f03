/*
 * Handles a chosen AppAddOption for one pending add request. It clears the pending request and, if
 * the option names a shortcut, swaps the payload for that shortcut. It then commits the add at the
 * request's target through commitAddTarget. The class uses the other canvas states only by passing
 * them to commitAddTarget; pendingAppAdd is the only state it writes itself.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

/**
 * One AppAddRequest is fixed at construction, so each instance serves a single add; the remaining
 * fields go to commitAddTarget unchanged.
 */
internal class AppAddChooserAction(
    private val req: AppAddRequest,
    private val pendingAppAdd: MutableState<AppAddRequest?>,
    private val context: Context,
    private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<com.talleto.launcher.data.PlacementPayload?>,
    private val widgets: MutableState<List<com.talleto.launcher.data.WidgetData>>,
    private val dockBars: MutableState<List<com.talleto.launcher.data.DockBarData>>,
    private val recycleBin: MutableState<List<com.talleto.launcher.data.RecycleBinEntry>>,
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
    private val exitingWidgets: MutableState<List<com.talleto.launcher.data.WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
) : (AppAddOption) -> Unit {
    override fun invoke(opt: AppAddOption) {
        // The pending request is cleared before the commit, so it is already null even if
        // commitAddTarget throws.
        pendingAppAdd.value = null
        // payload is a var because it may be replaced by a copy; req is not modified, so the
        // stored request keeps its original payload.
        var payload = req.payload
        val target = req.target
        // A shortcut option adds that shortcut with its own label instead of the plain app.
        if (opt.shortcutId != null) {
            // copy keeps every other payload field, so only the shortcut id and label change; when
            // shortcutId is null, the option's label is ignored.
            payload = payload.copy(shortcutId = opt.shortcutId, shortcutLabel = opt.label)
        }
        // Every argument is passed by name. The target always comes from the request, so picking a
        // shortcut changes what is added but never where it goes.
        commitAddTarget(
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
            target = target,
            payload = payload,
        )
    }
}
