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

/**
 * Resolves the active add target. The priority is: visible sheet (Desktop), then dock bar, dock
 * folder, shape, and folder.
 */
internal fun currentAddTarget(
    dockTargetState: MutableState<String?>,
    addSheetVisibleState: MutableState<Boolean>,
    dockBarState: MutableState<List<DockBarData>>,
    dockFolderTargetState: MutableState<Pair<String, String>?>,
    shapeSelectionState: MutableState<String?>,
    widgetState: MutableState<List<WidgetData>>,
    folderTargetState: MutableState<String?>,
): AddTarget? {
    val dockTarget = dockTargetId(dockTargetState)
    // A visible sheet wins even if other target holders are still set.
    if (isAddSheetVisible(addSheetVisibleState)) {
        return AddTarget.Desktop
    }

    // Stale targets whose item no longer exists are cleared and the next target is tried.
    dockTarget?.let { dockId ->
        if (dockBarsOf(dockBarState).any { it.id == dockId }) {
            return AddTarget.DockBar(dockId)
        }
        // The dock no longer exists, so its stale id is cleared and lower-priority targets are
        // tried.
        setDockTargetId(dockTargetState, null)
    }

    dockFolderTarget(dockFolderTargetState)?.let { (dockId, folderId) ->
        val dockBar = dockBarsOf(dockBarState).firstOrNull { it.id == dockId }
        // The pair must name an existing dock that still contains the item. Otherwise it is
        // cleared.
        if (dockBar == null || dockBar.items.none { it.id == folderId }) {
            setDockFolderTarget(dockFolderTargetState, null)
        } else {
            return AddTarget.DockFolder(dockId, folderId)
        }
    }

    shapeSelectionId(shapeSelectionState)?.let { shapeId ->
        if (widgetListOf(widgetState).any { it.id == shapeId }) {
            return AddTarget.Shape(shapeId)
        }
        // A shape that has been deleted is cleared the same way.
        setShapeSelectionId(shapeSelectionState, null)
    }

    folderTargetId(folderTargetState)?.let { folderId ->
        val folder = widgetListOf(widgetState).firstOrNull { it.id == folderId && it.parentShapeId == null }
        // As the last check, an invalid folder target yields null directly after being cleared.
        // APP items count as folder targets, which matches requestContextualAdd.
        return when {
            folder == null || (folder.type != WidgetType.APP && folder.type != WidgetType.FOLDER) -> {
                setFolderTargetId(folderTargetState, null)
                null
            }
            else -> {
                AddTarget.Folder(folderId)
            }
        }
    }

    return null
}

/**
 * Resets every target holder and hides the sheet, so currentAddTarget returns null until a new
 * request sets a target.
 */
internal fun closeAddSheets(
    addSheetVisibleState: MutableState<Boolean>,
    dockTargetState: MutableState<String?>,
    dockFolderTargetState: MutableState<Pair<String, String>?>,
    shapeSelectionState: MutableState<String?>,
    folderTargetState: MutableState<String?>,
) {
    setAddSheetVisible(addSheetVisibleState, false)
    setDockTargetId(dockTargetState, null)
    setDockFolderTarget(dockFolderTargetState, null)
    setShapeSelectionId(shapeSelectionState, null)
    setFolderTargetId(folderTargetState, null)
}

/**
 * Builds a widget from a placement payload with all four numeric arguments set to 0f, leaving
 * position and size to whoever places the item.
 */
fun itemFromPayload(payload: PlacementPayload): WidgetData = widgetFromPayload(
    payload,
    0f,
    0f,
    0f,
    0f,
)
