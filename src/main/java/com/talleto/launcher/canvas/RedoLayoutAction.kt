/*
 * Packages a redo of the canvas layout as a no-argument function, so it can be passed wherever a
 * () -> Unit is expected. Invoke hands redoLayout the undo stack, the layout lists, and the
 * entering, exiting and launching animation state. It also passes the selection and property panel
 * state, the folder animation and both availability flags. Only holders are stored, so redoLayout
 * works on the state current at call time.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

internal class RedoLayoutAction(
    private val undoRedo: UndoRedoStack,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val scope: CoroutineScope,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val enteringId: MutableState<String?>,
    private val launchingId: MutableState<String?>,
    private val context: Context,
    private val selectedId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val openFolderId: MutableState<String?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val propertySessionSnapshot: MutableState<LayoutSnapshot?>,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Twenty-one values pass through in declaration order. Many share the types
        // MutableState<String?> or MutableState<Boolean>, so a swapped pair would compile
        // unnoticed.
        redoLayout(undoRedo, widgets, dockBars, recycleBin, scope, exitingWidgets, enteringId, launchingId, context, selectedId, propertyOpen, eventEditTrigger, selectedDockItem, selectedChildId, shapeChildPickerFor, batchSelectedIds, openFolderId, folderAnim, propertySessionSnapshot, canUndo, canRedo)
    }
}
