/*
 * Adapter that lets a callback taking two Offsets paste a widget. On each call it forwards both
 * offsets to pasteWidgetAt, together with the view, coroutine scope, layout states, undo stack and
 * selection states captured at construction. It keeps no state of its own, so every effect lands
 * in the shared MutableState objects it was given.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

internal class PasteWidgetAtAction(
    private val view: View,
    private val scope: CoroutineScope,
    private val pasteSourceId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val context: Context,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val enteringId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
) : (Offset, Offset) -> Unit {
    /**
     * pos and canvas are passed through unchanged as the last two arguments, in that order; both
     * are Offset, so swapping them at a call site would still compile.
     */
    override fun invoke(pos: Offset, canvas: Offset) {
        pasteWidgetAt(view, scope, pasteSourceId, widgets, context, dockBars, recycleBin, undoRedo, canUndo, canRedo, enteringId, selectedId, selectedChildId, selectedDockItem, selectedBarId, batchSelectedIds, pos, canvas)
    }
}
