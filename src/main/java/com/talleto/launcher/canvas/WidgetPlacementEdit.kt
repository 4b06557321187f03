/*
 * Edit action that places a widget from a payload at a world-space center. It delegates to
 * CanvasEditState.placeWidgetAt and passes along an undo-snapshot callback built from the shared
 * layout and undo state.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/** 放置小部件。 */
internal class WidgetPlacementEdit(
    private val payload: PlacementPayload,
    private val worldCenter: Offset,
    private val context: Context,
    private val density: Density,
    private val view: View,
    private val scope: CoroutineScope,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : (CanvasEditState) -> Unit {
    override fun invoke(runEdit: CanvasEditState) {
        runEdit.placeWidgetAt(
            payload,
            worldCenter,
            context,
            density,
            view,
            scope,
            PlacementUndoSnapshot(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo),
        )
    }
}
