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
