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
 * Replaces a widget with a new rectangle shape that holds it as its only child. It returns the new
 * shape's id so the caller can target the shape.
 */
private fun wrapWidgetIntoShape(
    density: Density,
    widgetState: MutableState<List<WidgetData>>,
    dockBarState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedoStack: UndoRedoStack,
    isUndoAvailable: MutableState<Boolean>,
    isRedoAvailable: MutableState<Boolean>,
    focusedWidgetState: MutableState<String?>,
    selectedWidgetState: MutableState<String?>,
    selectedShapeChildState: MutableState<String?>,
    child: WidgetData,
): String {
    // The snapshot comes before any list change, so one undo restores the unwrapped widget.
    pushUndoBefore(
        undoRedoStack,
        isUndoAvailable,
        isRedoAvailable,
        captureLayoutState(widgetState, dockBarState, recycleBinState),
    )
    // At density 2.0 this gives 20px of padding, which is also used as the corner radius.
    val shapePadding = with(density) { 10.dp.toPx() }
    val shapeStyle = WidgetStyle.defaultFor(WidgetType.SHAPE).copy(
        cornerRadius = shapePadding,
    )
    // With a child at (100,200) of size 50x40 and 20px padding, the shape is at (80,180) with size
    // 90x80.
    val shape = WidgetData(
        type = WidgetType.SHAPE,
        x = child.x - shapePadding,
        y = child.y - shapePadding,
        width = child.width + shapePadding * 2f,
        height = child.height + shapePadding * 2f,
        shapeType = ShapeKind.RECTANGLE,
        style = shapeStyle,
    )
    // The wrapped widget becomes a child of the new shape, positioned at the shape's origin.
    val relativeChild = child.copy(
        x = 0f,
        y = 0f,
        parentShapeId = shape.id,
    )
    // The child is removed by id and the shape is appended before the child copy, so the child
    // keeps its id and only its position and parent change.
    setWidgets(
        widgetState,
        widgetListOf(widgetState)
            .filterNot { it.id == child.id } + shape + relativeChild,
    )
    // Focus and selection move to the shape, and any shape-child selection is cleared so nothing
    // points inside the old layout.
    setFocusedWidgetId(focusedWidgetState, shape.id)
    setSelectedWidgetId(selectedWidgetState, shape.id)
    setSelectedShapeChildId(selectedShapeChildState, null)
    return shape.id
}


internal fun requestContextualAdd(
    dockChildState: MutableState<String?>,
    dockBarState: MutableState<List<DockBarData>>,
    dockFallbackState: MutableState<String?>,
    dockFolderTargetState: MutableState<Pair<String, String>?>,
    dockTargetState: MutableState<String?>,
    selectedShapeChildState: MutableState<String?>,
    widgetState: MutableState<List<WidgetData>>,
    selectedWidgetState: MutableState<String?>,
    shapeSelectionState: MutableState<String?>,
    folderTargetState: MutableState<String?>,
    density: Density,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedoStack: UndoRedoStack,
    isUndoAvailable: MutableState<Boolean>,
    isRedoAvailable: MutableState<Boolean>,
    focusedWidgetState: MutableState<String?>,
    addSheetVisibleState: MutableState<Boolean>,
) {
    // A selected dock item is looked up across all docks. If it is found nowhere, the fallback
    // dock id is used instead.
    val selectedId = dockChildId(dockChildState)
    val targetDockId = when {
        selectedId != null -> dockBarsOf(dockBarState).firstOrNull { dock -> dock.items.any { it.id == selectedId } }?.id
        else -> null
    } ?: dockFallbackId(dockFallbackState)

    // The target dock must still exist. Otherwise the code falls through to canvas targets.
    if (targetDockId != null && dockBarsOf(dockBarState).any { it.id == targetDockId }) {
        if (selectedId != null) {
            // This lookup is null only when the selected id was not found in any dock and the
            // fallback dock was chosen; then the whole dock becomes the target.
            val selectedItem = dockBarsOf(dockBarState).firstOrNull { it.id == targetDockId }?.items?.firstOrNull { it.id == selectedId }
            if (selectedItem != null) {
                setDockFolderTarget(dockFolderTargetState, targetDockId to selectedItem.id)
            } else {
                setDockTargetId(dockTargetState, targetDockId)
            }
        } else {
            setDockTargetId(dockTargetState, targetDockId)
        }
        return
    }

    // A selected shape child redirects the add to its parent shape. Without one, the selected
    // widget itself is the candidate.
    val selectedWidgetParentId = selectedShapeChildId(selectedShapeChildState)?.let { childId ->
        widgetListOf(widgetState).firstOrNull { it.id == childId }?.parentShapeId
    }
    val targetParentId = selectedWidgetParentId ?: selectedWidgetId(selectedWidgetState)
    if (targetParentId != null) {
        // Only top-level widgets qualify, so a selected id that names a shape child yields no
        // parent here and falls through to the add sheet.
        val parent = widgetListOf(widgetState).firstOrNull { it.id == targetParentId && it.parentShapeId == null }
        if (parent != null) {
            when (parent.type) {
                WidgetType.SHAPE -> setShapeSelectionId(shapeSelectionState, parent.id)
                WidgetType.FOLDER, WidgetType.APP -> setFolderTargetId(folderTargetState, parent.id)
                else -> {
                    // Any other widget type cannot take additions, so it is first wrapped in a new
                    // shape, and that shape becomes the target.
                    val wrappedShapeId = wrapWidgetIntoShape(
                        density,
                        widgetState,
                        dockBarState,
                        recycleBinState,
                        undoRedoStack,
                        isUndoAvailable,
                        isRedoAvailable,
                        focusedWidgetState,
                        selectedWidgetState,
                        selectedShapeChildState,
                        parent,
                    )
                    setShapeSelectionId(shapeSelectionState, wrappedShapeId)
                }
            }
            return
        }
    }

    // Reached when no dock or widget target applies, so the add goes through the general sheet.
    setAddSheetVisible(addSheetVisibleState, true)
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
