/*
 * Sets a widget's pin position ratios in an undoable step. The current layout is pushed onto the
 * undo stack first. Then updateWidget rewrites the widget with the given id through a
 * WidgetRatioUpdate carrying the new x and y ratios.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class PinnedWidgetMoveHandler(
    private val widgetsState: MutableState<List<WidgetData>>,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val view: View,
    private val viewportState: MutableState<ViewportState>,
) : (String, Float, Float) -> Unit {
    override fun invoke(id: String, xRatio: Float, yRatio: Float) {
        // The push comes before the update so that undo restores the ratios from before the move.
        pushUndoBefore(
            undoRedo, canUndoState, canRedoState,
            captureLayoutState(widgetsState, dockBarsState, recycleBinState)
        )
        updateWidget(widgetsState, view, viewportState, id, WidgetRatioUpdate(xRatio, yRatio))
    }
}
