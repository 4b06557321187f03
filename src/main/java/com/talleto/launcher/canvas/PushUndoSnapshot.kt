/*
 * Captures the current widgets, dock bars and recycle bin through captureLayoutState. It then
 * hands that layout to pushUndoBefore together with the undo stack and the canUndo and canRedo
 * flags.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 将当前画布布局抓拍压入撤销栈。 */
internal class PushUndoSnapshot(
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The delegates are read on every invoke, so a reused instance snapshots the layout as it
        // is at that call.
        pushUndoBefore(
            undoRedo,
            canUndoDelegate,
            canRedoDelegate,
            captureLayoutState(widgetsDelegate, dockBarsDelegate, recycleBinDelegate)
        )
    }
}
