/*
 * Applies a new position and size to one dock bar as a (barId, x, y, width, height) callback. It
 * pushes an undo snapshot of the whole layout first, then hides the corner handles.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

private fun sameBarId(bar: DockBarData, barId: String): Boolean {
    return bar.id == barId
}

/**
 * x and y are written to the ratio fields, while width and height go into the pixel fields. Every
 * other bar field is copied unchanged.
 */
private fun DockBarData.resized(x: Float, y: Float, width: Float, height: Float): DockBarData {
    return copy(xRatio = x, yRatio = y, widthPx = width, heightPx = height)
}

internal class DockBarResize(private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val undoRedo: UndoRedoStack, private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>, private val dockLayoutActive: MutableState<Boolean>) : (String, Float, Float, Float, Float) -> Unit {
    override fun invoke(barId: String, x: Float, y: Float, width: Float, height: Float) {
        // 拖栏角手柄改位置和尺寸 · 改完关手柄
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
        val sourceList = dockBars
        val destinationCollection = ArrayList<DockBarData>()
        for (element in sourceList.value) {
            // Every bar whose id matches is replaced. If none matches, the same bars are written
            // back, and the undo snapshot has still been pushed.
            destinationCollection.add(if (sameBarId(element, barId)) element.resized(x, y, width, height) else element)
        }
        // Assigning a new list to the state, rather than editing the old one, is what tells
        // readers the bars changed.
        sourceList.value = destinationCollection
        dockLayoutActive.value = false
    }
}
