/*
 * Runs the image branch of adding content: invoking an ImageAddAction first closes the add-entry
 * sheets, then hands the image picker a fresh ImageAddCommit callback built from the same target
 * and state holders. The action itself commits nothing. It only carries every canvas, dock,
 * selection and undo holder it was built with, so the callback can pass them on to commitAddTarget
 * once the picker reports a result.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/** 关闭 sheet → 启动图片选择器 → 选中后用目标提交器提交。 */
internal class ImageAddAction(
    private val launchImagePicker: (onDone: (String?) -> Unit) -> Unit,
    private val repoOpen: MutableState<Boolean>,
    private val dockPickerBarId: MutableState<String?>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val folderAddTargetId: MutableState<String?>,
    private val target: AddTarget,
    private val context: Context,
    private val notificationAuthorized: Boolean,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val placement: MutableState<PlacementPayload?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val density: Density,
    private val selectedDockItem: MutableState<String?>,
    private val view: View,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>
) : Function0<Unit> {
    // Implements Function0, so an instance can be passed anywhere a no-argument lambda is
    // expected.
    override fun invoke() {
        // Sheets are cleared before the picker is launched and regardless of its outcome, so they
        // stay closed even if the picker later returns nothing.
        closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
        // Each invocation builds a new ImageAddCommit. The MutableState arguments are the same
        // holders, so the commit reads and writes whatever they contain when the picker calls
        // back, while notificationAuthorized, density and view keep the values this action was
        // constructed with.
        launchImagePicker(ImageAddCommit(target,
            context, notificationAuthorized, permissionHint, placement, widgets, dockBars, recycleBin, undoRedo,
            canUndo, canRedo, density, selectedDockItem, view,
            selectedId, selectedChildId, guides, batchSelectedIds,
            eventEditTrigger, propertyOpen,
            exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId, editMode, selectedBarId))

    }

}
