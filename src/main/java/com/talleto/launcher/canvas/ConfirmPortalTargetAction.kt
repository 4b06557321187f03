/*
 * Wraps confirmPortalTarget in a no-argument callback that binds its inputs at construction: the
 * viewport, the pending pick id, the widget, dock bar and recycle bin lists, the undo/redo stack
 * with its canUndo and canRedo flags, and the view.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class ConfirmPortalTargetAction(
    private val viewport: MutableState<ViewportState>,
    private val context: Context,
    private val portalPickForId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same holders, so confirmPortalTarget reads their values at the
        // moment of invocation, not when the action was built.
        confirmPortalTarget(
            viewport, context, portalPickForId, widgets, dockBars, recycleBin,
            undoRedo, canUndo, canRedo, view,
        )
    }
}
