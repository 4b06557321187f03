/*
 * Packages the canvas's contextual add request as a no-argument function, so it can be passed
 * wherever a () -> Unit is expected. It keeps the state holders themselves rather than their
 * values. As a result, requestContextualAdd works with whatever selection, dock, widget and picker
 * state is current when invoke runs, not the state at construction.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class ContextualAddAction(
    private val selectedDockItem: MutableState<String?>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val selectedBarId: MutableState<String?>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val dockPickerBarId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val selectedId: MutableState<String?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val folderAddTargetId: MutableState<String?>,
    private val density: Density,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val enteringId: MutableState<String?>,
    private val repoOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // All seventeen constructor values are forwarded unchanged and in declaration order.
        // Several share the type MutableState<String?>, so reordering either list would still
        // compile while swapping their meanings.
        requestContextualAdd(selectedDockItem, dockBars, selectedBarId, dockFolderAddFor, dockPickerBarId, selectedChildId, widgets, selectedId, shapeChildPickerFor, folderAddTargetId, density, recycleBin, undoRedo, canUndo, canRedo, enteringId, repoOpen)
    }
}
