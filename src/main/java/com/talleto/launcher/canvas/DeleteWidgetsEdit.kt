/*
 * Describes a batch delete as a function over a CanvasEditState. Invoke asks that state to delete
 * the fixed id set. It passes along a callback that persists recycle bin entries and an action
 * that records an undo checkpoint.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

internal class DeleteWidgetsEdit(
    private val ids: Set<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : (CanvasEditState) -> Unit {
    override fun invoke(runEdit: CanvasEditState) {
        // Both helpers are built fresh on every call.
        runEdit.deleteWidgetsBatch(ids, PersistRecycleBinCallback(scope, context), CaptureUndoAction(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo))
    }
}
