/*
 * Routes newly placed items to their target and runs the folder and portal animations of the
 * launcher canvas, with every piece of Compose state passed in as a parameter instead of being
 * held here. commitAddTarget picks a path from the AddTarget: desktop (or none) only parks the
 * payload as pending, dock bars append a converted item after an undo snapshot, and dock folders,
 * shapes and folders go to merge helpers. openFolder and closeFolder share one job slot and a
 * closing flag, so each new animation cancels the last and an open is refused while a close runs.
 * closePortal clears portal state before animating the viewport back.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Types that scale automatically get uniform scaling when they are placed into a dock.
private fun dockItemFromPayload(payload: PlacementPayload): WidgetData {
    val base = itemFromPayload(payload)
    // Membership in DOCK_AUTOSCALE_TYPES alone decides this; other types keep the style
    // itemFromPayload produced unchanged.
    return if (payload.type in DOCK_AUTOSCALE_TYPES) {
        base.copy(
            style = base.style.copy(scaleMode = "UNIFORM"),
        )
    } else {
        base
    }
}

private fun commitAddTarget(
    context: Context,
    restricted: Boolean,
    permissionHint: MutableState<ComponentPermissionHint?>,
    pendingPayload: MutableState<PlacementPayload?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    density: Density,
    errorMessage: MutableState<String?>,
    view: View,
    shapeStatus: MutableState<String?>,
    folderStatus: MutableState<String?>,
    alignGuides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    editStatus: MutableState<String?>,
    editing: MutableState<Boolean>,
    widgetsTarget: MutableState<List<WidgetData>>,
    selectedIndex: MutableState<Int>,
    scaleX: MutableState<Float>,
    scaleY: MutableState<Float>,
    lastEditId: MutableState<String?>,
    hoverId: MutableState<String?>,
    dragId: MutableState<String?>,
    dragging: MutableState<Boolean>,
    dropId: MutableState<String?>,
    target: AddTarget?,
    payload: PlacementPayload,
) {
    // The hint is set before dispatch for every target, so it appears even when a later shape or
    // folder lookup finds nothing.
    componentPermissionHint(context, payload.type, restricted)?.let { setPermissionHint(permissionHint, it) }
    when (target) {
        // Nothing is committed to the layout here; desktop placement only stores the payload as
        // pending.
        null, AddTarget.Desktop -> setPendingPayload(pendingPayload, payload)
        is AddTarget.DockBar -> {
            // The snapshot is taken before the bars change, so undo restores the layout without
            // the new item.
            pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
            val item = dockItemFromPayload(payload)
            setDockBars(dockBars, dockBarsOf(dockBars).map { bar ->
                if (bar.id != target.barId) return@map bar
                bar.copy(
                    items = bar.items + item,
                )
            })
        }
        is AddTarget.DockFolder -> {
            mergeIntoDockFolder(
                density, dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo, errorMessage,
                target.barId, target.itemId, dockItemFromPayload(payload),
            )
        }
        is AddTarget.Shape -> {
            // A shape id that no longer exists ends the call without adding anything.
            val shape = widgetsOf(widgets).firstOrNull { it.id == target.shapeId } ?: return
            addShapeChild(
                density, view, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, shapeStatus, errorMessage,
                folderStatus, shape, itemFromPayload(payload),
            )
        }
        is AddTarget.Folder -> {
            val folder = widgetsOf(widgets).firstOrNull { it.id == target.targetId } ?: return
            runEdit(
                widgets, dockBars, alignGuides, selectedIds, shapeStatus, folderStatus, editStatus, editing,
                widgetsTarget, recycleBin, selectedIndex, scaleX, scaleY, lastEditId, hoverId, dragId, dragging, dropId,
                errorMessage, pendingPayload,
            ) {
                // This path uses itemFromPayload directly, so items added to a canvas folder never
                // get the dock's uniform scaling.
                addToFolderOrMerge(folder, itemFromPayload(payload), density, folderMergeAction(
                    widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo,
                ))
            }
        }
    }
}
