/*
 * Wraps everything a widget delete can touch in one no-argument callable, so a menu can run it
 * without knowing where the widget lives. On invoke it takes one of two paths. Dock removal passes
 * only the dock bars, dock selection, property panel, event trigger and dock folder states to
 * deleteDockItem. The canvas path passes the full selection, gesture, folder, edit-mode and
 * placement states to runEdit, together with a DeleteWidgetEdit that carries the actual removal.
 * The folderAnim, recycleBin and undo fields are used only on the canvas path.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

/**
 * Menu action: delete the selected widget. A dock item with a known bar is removed
 * from its dock bar; otherwise the delete runs as a canvas edit.
 */
internal class DeleteWidgetAction(
    private val isDockItem: Boolean,
    private val barId: String?,
    private val widget: WidgetData,
    private val dockBars: MutableState<List<DockBarData>>,
    private val selectedDockItem: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val dockFolderOpenId: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>
) : () -> Unit {
    override fun invoke() {
        // Both conditions must hold: a dock item whose barId is null is not treated as a dock
        // removal and falls through to the canvas edit below.
        if (isDockItem && barId != null) {
            deleteDockItem(dockBars, selectedDockItem, propertyOpen, eventEditTrigger, dockFolderOpenId, barId, widget.id)
            // Returning here keeps the canvas edit from also running after the dock item has been
            // removed.
            return
        }
        // The state holders come first and the edit object last; DeleteWidgetEdit gets its own
        // references to widgets, dockBars, recycleBin and the undo stack so it can snapshot the
        // layout before changing it.
        runEdit(widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId,
            dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement,
            DeleteWidgetEdit(widget, context, scope, folderAnim, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo))
    }
}
