/*
 * Adapts moveShapeChild to a (String, Float, Float) -> Unit callback. The handler is built once
 * with the widget, dock-bar, recycle-bin, undo/redo and viewport state it needs, and each call
 * passes the child id and drag offsets straight through.
 */
package com.talleto.launcher.canvas

import android.view.View

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * 画布钉住组件的移动回调，转交 [moveShapeChild] 按 childId 与 dx/dy 移动子组件。
 */
class PinnedWidgetMoveHandler(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
    private val viewport: MutableState<ViewportState?>
) : (String, Float, Float) -> Unit {
    override fun invoke(childId: String, dx: Float, dy: Float) {
        // No state is read or written here; every effect of a move comes from moveShapeChild. The
        // viewport here is typed MutableState<ViewportState?>, unlike the non-null viewport the
        // tap and long-press handlers take.
        moveShapeChild(
            widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo,
            view, viewport, childId, dx, dy
        )
    }
}
