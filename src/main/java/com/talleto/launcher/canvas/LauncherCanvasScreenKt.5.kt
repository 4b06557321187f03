/*
 * Implements canvas editing actions that read and replace Compose MutableState lists of widgets
 * and dock bars. Before each change, a snapshot from captureLayoutState covering widgets, dock
 * bars and the recycle bin goes onto the undo stack, and then a new list is written back.
 * requestContextualAdd decides where an add should go by filling one of several target holders, or
 * by showing the add sheet. currentAddTarget later reads those holders in a fixed priority and
 * clears any whose item has disappeared. closeAddSheets resets them all together.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import kotlin.Pair

/**
 * Moves a widget that belongs to a shape. The coordinates are stored exactly as given, in the same
 * frame wrapWidgetIntoShape uses when it places a new child at 0,0.
 */
internal fun moveShapeChild(
    widgetState: MutableState<List<WidgetData>>,
    dockBarState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedoStack: UndoRedoStack,
    isUndoAvailable: MutableState<Boolean>,
    isRedoAvailable: MutableState<Boolean>,
    view: View,
    viewport: MutableState<ViewportState>,
    id: String,
    x: Float,
    y: Float,
) {
    // Only children that live inside a shape can be moved here.
    widgetListOf(widgetState).firstOrNull { it.id == id && it.parentShapeId != null } ?: return
    // The snapshot is taken only after the lookup succeeds, so an unknown id or a top-level widget
    // leaves the undo stack unchanged.
    pushUndoBefore(undoRedoStack, isUndoAvailable, isRedoAvailable, captureLayoutState(widgetState, dockBarState, recycleBinState))
    updateWidget(widgetState, view, viewport, id) {
        it.copy(
            x = x,
            y = y,
        )
    }
}
