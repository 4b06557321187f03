/*
 * Lays the property sheet over a PropertySheetScrim and puts PropertySheetContent inside it,
 * passing along the same state holders it got from PropertyPanelArea. The scrim's dismiss callback
 * makes the only write here: it sets propertyOpen to false, which makes PropertyPanelArea's
 * visibility test fail and runs its slide-out. Everything else is forwarded untouched, so this
 * layer adds the dismiss behaviour and nothing more.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.PropertySheetScrim
import kotlinx.coroutines.CoroutineScope

/**
 * Takes exactly the same parameters as PropertyPanelArea and passes them on by name, so the
 * argument order in the call below (editingWidget before propertyOpen) does not need to match the
 * signature. editingWidget may be null here while the sheet is animating out.
 */
@Composable
internal fun PropertyPanelAreaContent(
    propertyOpen: MutableState<Boolean>,
    editingWidget: WidgetData?,
    selectedDockWidgetItem: WidgetData?,
    eventEditTrigger: MutableState<String?>,
    launchImagePicker: ((String) -> Unit) -> Unit,
    shapeChildPickerFor: MutableState<String?>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    portalPickForId: MutableState<String?>,
    dirty2: Int,
    dockBars: MutableState<List<DockBarData>>,
    apps: MutableState<List<AppInfo>>,
    widgets: MutableState<List<WidgetData>>,
    view: View,
    viewport: MutableState<ViewportState>,
    dockFolderOpenId: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    folderAnim: Animatable<Float, AnimationVector1D>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    exitingWidgets: MutableState<List<WidgetData>>,
    widgetPinchDir: MutableState<Int>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    editMode: MutableState<Boolean>,
    selectedBarId: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    hidePickFor: MutableState<Pair<String, String>?>,
    multiSelectMode: MutableState<Boolean>
) {
    // Tapping the scrim closes the property sheet
    PropertySheetScrim(
        {
            // Only the open flag is cleared. editingWidget, selectedId and the other selection
            // states are left as they are, so closing through the scrim does not drop the
            // selection at this point.
            propertyOpen.value = false
        }
    ) {
        // The MutableState holders are passed as references, not copies, so any value
        // PropertySheetContent writes into them is what PropertyPanelArea's caller and every other
        // reader of those holders see on the next recomposition.
        PropertySheetContent(
            editingWidget = editingWidget,
            selectedDockWidgetItem = selectedDockWidgetItem,
            propertyOpen = propertyOpen,
            eventEditTrigger = eventEditTrigger,
            launchImagePicker = launchImagePicker,
            shapeChildPickerFor = shapeChildPickerFor,
            selectedId = selectedId,
            selectedDockItem = selectedDockItem,
            selectedChildId = selectedChildId,
            portalPickForId = portalPickForId,
            dirty2 = dirty2,
            dockBars = dockBars,
            apps = apps,
            widgets = widgets,
            view = view,
            viewport = viewport,
            dockFolderOpenId = dockFolderOpenId,
            context = context,
            scope = scope,
            folderAnim = folderAnim,
            recycleBin = recycleBin,
            undoRedo = undoRedo,
            canUndo = canUndo,
            canRedo = canRedo,
            guides = guides,
            batchSelectedIds = batchSelectedIds,
            exitingWidgets = exitingWidgets,
            widgetPinchDir = widgetPinchDir,
            widgetPinchBaseW = widgetPinchBaseW,
            widgetPinchBaseH = widgetPinchBaseH,
            enteringId = enteringId,
            dropTargetId = dropTargetId,
            openFolderId = openFolderId,
            editMode = editMode,
            selectedBarId = selectedBarId,
            placement = placement,
            hidePickFor = hidePickFor,
            multiSelectMode = multiSelectMode
        )
    }
}
