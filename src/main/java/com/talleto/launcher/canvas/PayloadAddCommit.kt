/*
 * Commits an already-built PlacementPayload to a fixed AddTarget. When the callback receives a
 * payload, it forwards it, with all the held canvas, dock, selection and undo state, to
 * commitAddTarget. A null payload is ignored. Unlike the image path, it neither builds the payload
 * nor closes any sheets.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Implements Function1<PlacementPayload?, Unit>, so it can be handed to code expecting a
 * (PlacementPayload?) -> Unit callback. Its constructor list matches ImageAddCommit's exactly.
 */
internal class PayloadAddCommit(
    private val target: AddTarget,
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
) : Function1<PlacementPayload?, Unit> {
    override fun invoke(payload: PlacementPayload?) {
        // With null, the method returns without calling commitAddTarget, leaving every state
        // holder untouched.
        if (payload != null) {
            // The payload is passed exactly as received, after target, in the same argument order
            // ImageAddCommit uses.
            commitAddTarget(context, notificationAuthorized, permissionHint, placement, widgets, dockBars, recycleBin,
                undoRedo, canUndo, canRedo, density, selectedDockItem, view,
                selectedId, selectedChildId, guides, batchSelectedIds, eventEditTrigger,
                propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                enteringId, dropTargetId, openFolderId, editMode, selectedBarId, target, payload)
        }
    }
}
