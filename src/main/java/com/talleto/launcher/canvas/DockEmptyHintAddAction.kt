/*
 * Adapts addDockBar into a no-argument callback for the empty-dock hint, holding the widget, dock
 * bar, recycle bin, undo and edit states it needs.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class DockEmptyHintAddAction(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
    private val dockPickerBarId: MutableState<String?>
) : Function0<Unit> {
    /**
     * Each call runs addDockBar once with the nine held values in constructor order, without
     * reading any state itself.
     */
    override fun invoke() {
        addDockBar(
            widgets, dockBars, recycleBin, undoRedo,
            canUndo, canRedo, editMode, selectedId, dockPickerBarId
        )
    }
}
