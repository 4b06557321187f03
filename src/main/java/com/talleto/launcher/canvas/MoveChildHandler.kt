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
    /**
     * The child id and coordinates are passed to moveShapeChild unchanged. The undo stack and its
     * flags go along so the move can be recorded for undo.
     */
    override fun invoke(childId: String, x: Float, y: Float) {
        moveShapeChild(
            widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view, viewport,
            childId, x, y
        )
    }
}

/**
 * Moves a shape's child to ([x], [y]) in the shape's content box, kept inside the box, as one undo
 * step.
 */
internal fun moveShapeChild(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    view: View,
    viewport: MutableState<ViewportState>,
    childId: String,
    x: Float,
    y: Float,
) {
    val child = widgets.value.find { it.id == childId } ?: return
    val shape = widgets.value.find { it.id == child.parentShapeId }
    val pad = shape?.style?.contentPadding ?: 0f
    val maxX = shape?.let { (it.width - 2 * pad - child.width).coerceAtLeast(0f) } ?: Float.MAX_VALUE
    val maxY = shape?.let { (it.height - 2 * pad - child.height).coerceAtLeast(0f) } ?: Float.MAX_VALUE
    pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
    updateWidget(widgets, view, viewport, childId) { it.copy(x = x.coerceIn(0f, maxX), y = y.coerceIn(0f, maxY)) }
}
