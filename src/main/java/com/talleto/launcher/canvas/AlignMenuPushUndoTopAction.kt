/*
 * Pushes a capture of the widgets, dock bars and recycle bin onto the undo stack. It is the
 * no-argument callback that the "TOP" z-order move hands to moveWidgetsZOrder.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class AlignMenuPushUndoTopAction(
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The three states are read when invoke runs, not when the object is built, so the capture
        // matches the layout at call time.
        pushUndoBefore(undoRedo, canUndoDelegate, canRedoDelegate,
            captureLayoutState(widgetsDelegate, dockBarsDelegate, recycleBinDelegate))
    }
}
