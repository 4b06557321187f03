/*
 * Moves one item to a new index inside a single dock bar and saves an undo snapshot first. It is
 * passed around as a (barId, itemId, toIndex) callback.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class DockBarItemReorder(private val dockBars: MutableState<List<DockBarData>>, private val widgets: MutableState<List<WidgetData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val undoRedo: UndoRedoStack, private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>) : (String, String, Int) -> Unit {
    override fun invoke(barId: String, itemId: String, toIndex: Int) {
        // 同栏内重排：toIndex 为目标索引，位置不变时不记撤销
        val dock = dockBars.value.firstOrNull { it.id == barId } ?: return
        // If a bar's items list is null, the item is treated as missing: the result is -1 and the
        // call returns early.
        val from = dock.items?.indexOfFirst { it.id == itemId } ?: -1
        if (from < 0) return
        if (toIndex == from) return
        // The snapshot is taken before reorderDockItem changes dockBars, so undo brings back the
        // order from before the move.
        pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
        reorderDockItem(dockBars, barId, itemId, toIndex)
    }
}
