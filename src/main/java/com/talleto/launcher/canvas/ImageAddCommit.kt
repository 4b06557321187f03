/*
 * Turns an image picker result into an add. A non-null file name is wrapped in an IMAGE
 * PlacementPayload and passed, together with the target and every state holder, to
 * commitAddTarget. A null result makes the call a no-op, so no state is touched.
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
import com.talleto.launcher.data.WidgetType

/**
 * Function1<String?, Unit> lets an instance serve directly as the onDone callback given to
 * launchImagePicker. It takes the same arguments as ImageAddAction, minus the picker launcher and
 * the five sheet holders.
 */
internal class ImageAddCommit(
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
) : Function1<String?, Unit> {
    // The picked value is stored unchanged as imageFileName. No check or transformation is applied
    // beyond the null test.
    override fun invoke(picked: String?) {
        // 未选中图片（picked 为 null）时不提交
        if (picked != null) {
            // Example: for a picked name N, the payload is PlacementPayload(type = IMAGE,
            // imageFileName = N), and every other field keeps its default. The target is passed
            // along unchanged as the next-to-last argument.
            commitAddTarget(context, notificationAuthorized, permissionHint, placement, widgets,
                dockBars, recycleBin, undoRedo, canUndo, canRedo, density, selectedDockItem, view,
                selectedId, selectedChildId, guides, batchSelectedIds, eventEditTrigger, propertyOpen,
                exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId,
                dropTargetId, openFolderId, editMode, selectedBarId, target,
                PlacementPayload(type = WidgetType.IMAGE, imageFileName = picked))
        }
    }
}
