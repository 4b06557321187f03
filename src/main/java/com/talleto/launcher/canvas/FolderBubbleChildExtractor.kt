/*
 * Moves one child out of a dock bar's open folder. It first records an undo snapshot, then
 * rebuilds only that bar's item list. The child goes right after the folder, or takes the folder's
 * place.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

// 文件夹泡泡子项移出处理：先记录撤销点，再把子项从 dock 栏文件夹中取出，
// 放到文件夹之后的位置；文件夹被取空时由该子项替换文件夹，并收起泡泡。
internal class FolderBubbleChildExtractor(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val bar: DockBarData,
    private val openId: String,
    private val dockFolderOpenId: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(childId: String) {
        // The snapshot is taken before dockBars is replaced, so undo brings back the layout with
        // the child still inside the folder.
        pushUndoBefore(undoRedo, canUndo, canRedo,
            captureLayoutState(widgets, dockBars, recycleBin))
        dockBars.value = dockBars.value.map { b ->
            if (b.id != bar.id) return@map b
            val idx = b.items.indexOfFirst { it.id == openId }
            val folder = b.items.getOrNull(idx)
            val children = folder?.children
            val child = children?.firstOrNull { it.id == childId }
            // The bar stays unchanged if the folder is missing (idx -1 makes getOrNull return
            // null), if it has no children, or if childId is not found.
            if (folder == null || children == null || child == null) return@map b
            val remain = children.filter { it.id != childId }
            val list = b.items.toMutableList()
            // With items [A, F(x, y), B], moving x out gives [A, F(y), x, B]. With F(x) alone the
            // result is [A, x, B], and the bubble is closed because its folder no longer exists.
            if (remain.isEmpty()) {
                list[idx] = child
                dockFolderOpenId.value = null
            }
            else { list[idx] = folder.copy(children = remain); list.add(idx + 1, child) }
            b.copy(items = list)
        }
    }
}
