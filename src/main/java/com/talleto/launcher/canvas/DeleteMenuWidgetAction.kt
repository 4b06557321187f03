/*
 * Implements () -> Unit so it can be passed wherever a plain callback is expected, such as the
 * shortcut menu's delete entry. It holds all the canvas state that runEdit and deleteWidget are
 * given: the widget and dock-bar lists, selection, pinch, folder and placement state, the recycle
 * bin, and the undo/redo stack with its flags. When invoked, it clears the menu id first. It then
 * hands runEdit that state together with a block that deletes the widget captured when the action
 * was built.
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

// Closes the shortcut menu, then deletes the menu's widget as an undoable edit.
internal class DeleteMenuWidgetAction(
    private val shortcutMenuId: MutableState<String?>,
    private val menuWidget: WidgetData,
    private val context: Context,
    private val scope: CoroutineScope,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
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
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
) : () -> Unit {
    // The action uses the menuWidget captured at construction and reads only its id, so it deletes
    // that widget even if the widgets list has changed since.
    override fun invoke() {
        // The menu is dismissed before the deletion starts, so it is already cleared when the
        // widget is removed.
        setShortcutMenuId(shortcutMenuId, null)
        // The state is passed by position, so this argument order must match runEdit's parameter
        // list; swapping two MutableState<String?> arguments would still compile but would wire
        // the wrong state.
        runEdit(
            widgets, dockBars, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId, editMode,
            selectedBarId, selectedDockItem, placement,
        ) {
            // Only the widget's id is passed, and new recycle-bin persist and undo handlers are built on each
            // call; the undo handler gets the lists, recycle bin, stack and undo/redo flags.
            deleteWidget(
                menuWidget.id, context, scope, folderAnim,
                PersistRecycleBinRef(scope, context),
                PushUndoBefore(
                    this@DeleteMenuWidgetAction.widgets, this@DeleteMenuWidgetAction.dockBars,
                    this@DeleteMenuWidgetAction.recycleBin, undoRedo, canUndo, canRedo,
                ),
            )
        }
    }
}
