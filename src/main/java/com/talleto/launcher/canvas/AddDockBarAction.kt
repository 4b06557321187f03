/*
 * Wraps the dock-bar creation step as a no-argument function object, holding the widget, dock bar,
 * recycle bin, undo/redo, edit-mode, selection and dock-picker states so a caller can pass it
 * wherever a () -> Unit is expected.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 新增 Dock 栏。 */
internal class AddDockBarAction(private val widgetsState: MutableState<List<WidgetData>>, private val dockBarsState: MutableState<List<DockBarData>>, private val recycleBinState: MutableState<List<RecycleBinEntry>>, private val undoRedo: UndoRedoStack, private val canUndoState: MutableState<Boolean>, private val canRedoState: MutableState<Boolean>, private val editModeState: MutableState<Boolean>, private val selectedIdState: MutableState<String?>, private val dockPickerBarIdState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Each call forwards every captured state to addDockBar, in constructor order.
        addDockBar(widgetsState, dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, editModeState, selectedIdState, dockPickerBarIdState)
    }
}
