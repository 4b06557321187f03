/*
 * Free functions that change the launcher canvas's shared Compose state holders: widgets, dock
 * bars, recycle bin, and the selection, editing and drag flags. Structural edits capture the whole
 * layout with captureLayoutState and push it with pushUndoBefore before changing anything, so an
 * undo returns to the layout as it was before the edit. Dock item edits rebuild only dockBars,
 * replacing the matching bar's item list and keeping the other bars as they were. Dragging goes
 * through moveWidgetsBy, which moves widgets and then recomputes the drop target from the dragged
 * widget's center.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The undo snapshot is taken only after both the folder and the child are found, so an unknown id
 * leaves the layout and the undo history unchanged.
 */
internal fun removeChildFromFolder(
    scope: CoroutineScope,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    undoEnabled: MutableState<Boolean>,
    redoEnabled: MutableState<Boolean>,
    focusedWidgetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    folderId: String,
    childId: String
) {
    val folder = widgets.value.find { it.id == folderId } ?: return
    val childIndex = folder.children.indexOfFirst { it.id == childId }
    // indexOfFirst gives -1 for a missing child, and getOrNull(-1) is null, so that case returns
    // early.
    val child = folder.children.getOrNull(childIndex) ?: return

    pushUndoBefore(undoStack, undoEnabled, redoEnabled, captureLayoutState(widgets, dockBars, recycleBin))

    val remaining = folder.children.filterNot { it.id == childId }
    // The removed child lands to the right of the folder, stacked by its former position.
    val promoted = child.copy(
        x = folder.x + folder.width + 16f,
        y = folder.y + childIndex * (child.height + 12f)
    )
    // A folder left without children is removed altogether.
    val promotedVisible = if (remaining.isEmpty()) {
        widgets.value.filterNot { it.id == folderId }
    } else {
        widgets.value.map { widget ->
            if (widget.id != folderId) widget
            else widget.copy(children = remaining)
        }
    }
    // The promoted widget goes last in the list, which the lastOrNull scan in updateDropTarget
    // treats as topmost.
    widgets.value = promotedVisible + promoted
    focusedWidgetId.value = promoted.id
    // If the emptied folder was the open one, it is closed and its animation is reset in a
    // coroutine, because snapTo suspends.
    if (remaining.isEmpty() && openFolderId.value == folderId) {
        openFolderId.value = null
        scope.launch { folderAnim.snapTo(0f) }
    }
}


/**
 * Dragged folders and unknown ids get no target, so a folder is never dropped onto another item.
 */
private fun updateDropTarget(
    widgets: MutableState<List<WidgetData>>,
    dropTargetId: MutableState<String?>,
    dropExcludedIds: MutableState<Set<String>>,
    draggedId: String
) {
    val dragged = widgets.value.find { it.id == draggedId }
    if (dragged == null || dragged.type == WidgetType.FOLDER) {
        dropTargetId.value = null
        return
    }
    // The dragged id is added so the widget can never target itself.
    val excluded = dropExcludedIds.value + draggedId
    // The topmost app or folder under the dragged widget's center is the target.
    val target = widgets.value.lastOrNull { target ->
        target.id !in excluded &&
            target.parentShapeId == null &&
            (target.type == WidgetType.APP || target.type == WidgetType.FOLDER) &&
            dragged.centerX in target.x..(target.x + target.width) &&
            dragged.centerY in target.y..(target.y + target.height)
    }
    dropTargetId.value = target?.id
}

private fun settleWidget(
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    widgets: MutableState<List<WidgetData>>,
    widgetId: String
) {
    val index = widgets.value.indexOfFirst { it.id == widgetId }
    if (index < 0) return
    val current = widgets.value[index]
    // Widgets inside a shape are not used as snap references.
    val others = widgets.value.filter { it.id != widgetId && it.parentShapeId == null }
    val snapDistance = with(density) { 8.dp.toPx() }
    // The guide threshold is scaled into canvas units. At density 2 and scale 2, 12px becomes 6.
    // The snap distance is not scaled.
    val guideDistance = with(density) { 6.dp.toPx() } / viewport.value.scale
    val settled = computeSnapAndGuides(
        current.x,
        current.y,
        current.width,
        current.height,
        others,
        snapDistance,
        guideDistance,
        settings.snapToGrid,
        settings.showAlignGuides
    )
    // The list is replaced at the same index, so draw order is kept. Status-bar shapes stay pinned
    // at x=0 while y still settles.
    widgets.value = widgets.value.toMutableList().also { list ->
        list[index] = current.copy(
            x = if (current.isStatusBarShape) 0f else settled.x,
            y = settled.y
        )
    }
}

/**
 * ids must be non-empty, because both the default draggedId and the single-widget branch call
 * first().
 */
internal fun moveWidgetsBy(
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    alignGuides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    focusedWidgetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    pendingDockId: MutableState<String?>,
    dockEditing: MutableState<Boolean>,
    recentlyDeleted: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    editCounter: MutableState<Int>,
    dragStartX: MutableState<Float>,
    dragStartY: MutableState<Float>,
    resizingId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    snapTargetId: MutableState<String?>,
    dragging: MutableState<Boolean>,
    actionAnchorId: MutableState<String?>,
    actionReferenceId: MutableState<String?>,
    pendingPlacement: MutableState<PlacementPayload?>,
    dropExcludedIds: MutableState<Set<String>>,
    ids: Set<String>,
    delta: Offset,
    draggedId: String = ids.first()
) {
    // A single widget moves through runEdit with moveWidgetBy. A group is only offset by delta,
    // with no snapping or settling.
    if (ids.size == 1) {
        runEdit(
            widgets, dockBars, alignGuides, selectedIds, focusedWidgetId, openFolderId, pendingDockId, dockEditing,
            recentlyDeleted, recycleBin, editCounter, dragStartX, dragStartY, resizingId, dropTargetId, snapTargetId,
            dragging, actionAnchorId, actionReferenceId, pendingPlacement
        ) {
            moveWidgetBy(ids.first(), delta, density, viewport, settings)
        }
    } else {
        widgets.value = widgets.value.map { widget ->
            if (widget.id !in ids) widget
            else widget.copy(x = widget.x + delta.x, y = widget.y + delta.y)
        }
    }
    // The drop target is recomputed after every move in either branch.
    updateDropTarget(widgets, dropTargetId, dropExcludedIds, draggedId)
}
