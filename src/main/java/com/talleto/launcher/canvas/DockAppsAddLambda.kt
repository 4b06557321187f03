/*
 * Callback for a list of picked apps. It always runs closeAddSheets with the five picker states.
 * Then, when dockBarId is set and the list is non-empty, it pushes an undo snapshot of widgets,
 * dock bars and recycle bin, and appends the new app items to the matching bar.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlin.Pair

/**
 * Adds the picked apps to the dock bar [dockBarId], skipping apps already on the dock.
 */
internal class DockAppsAddLambda(
    private val dockBarId: String?,
    private val repoOpen: MutableState<Boolean>,
    private val dockPickerBarId: MutableState<String?>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val folderAddTargetId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val dockExistingPackages: Set<String>,
) : (List<AppInfo>) -> Unit {
    public override fun invoke(apps: List<AppInfo>) {
        closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
        // A null dockBarId or an empty apps list stops after the sheets step, so no undo entry is
        // pushed.
        if (dockBarId != null && apps.isNotEmpty()) {
            // The snapshot is captured before dockBars is reassigned below, so undo returns to the
            // layout as it was before the append.
            pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
            // For example, picking A and B where B's package is in dockExistingPackages yields one
            // item, for A, built as an APP placement payload.
            val newItems = apps
                .filter { !dockExistingPackages.contains(it.packageName) }
                .map { itemFromPayload(PlacementPayload(WidgetType.APP, it)) }
            // Only the bar whose id equals dockBarId gets the new items, after its current ones.
            // Other bars are kept as they are, and a new list is assigned to the state.
            dockBars.value = dockBars.value.map { bar ->
                if (bar.id == dockBarId) bar.copy(items = bar.items + newItems) else bar
            }
        }
    }
}
