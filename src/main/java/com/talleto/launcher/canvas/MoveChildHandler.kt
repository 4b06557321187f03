/*
 * Adapts moveShapeChild to a (String, Float, Float) -> Unit callback. The widget, dock,
 * recycle-bin, undo/redo, view and viewport state captured at construction are passed along with
 * the child id and coordinates on every call, so callers supply only the per-move values.
 */
package com.talleto.launcher.canvas

import android.view.View

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Child-widget move handler: passes the child id and the two coordinates on
 * to moveShapeChild.
 */
class MoveChildHandler(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
    private val viewport: MutableState<ViewportState>
) : (String, Float, Float) -> Unit {
    override fun invoke(childId: String, x: Float, y: Float) {
        moveShapeChild(
            widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view, viewport,
            childId, x, y
        )
    }
}
