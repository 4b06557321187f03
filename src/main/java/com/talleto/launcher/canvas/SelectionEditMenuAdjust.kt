/*
 * Wraps menuAdjustStart in a no-argument lambda, so the call can be handed out as a callback and
 * runs only when invoked.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * The holders are captured, so each call sees their current values.
 */
internal fun SelectionEditMenuAdjust(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>
) = {
    menuAdjustStart(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo)
}
