/*
 * Shows the widget property sheet as an animated overlay that fills the enclosing Box, and passes
 * every piece of launcher state it gets down to PropertyPanelAreaContent unchanged. Visibility is
 * worked out on each recomposition from two inputs: the propertyOpen flag and whether a widget is
 * being edited. Clearing either one plays the exit animation. Nothing here reads or writes the
 * state holders; it only decides when the sheet is on screen and how it moves in and out.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are MutableState holders rather than plain values, so the sheet can write
 * straight back into the caller's state. dirty2 and the two WidgetData values are read-only
 * snapshots that change only when the caller recomposes this with new arguments. As a BoxScope
 * extension, it can only be called inside a Box.
 */
@Composable
internal fun BoxScope.PropertyPanelArea(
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
    // The sheet slides in from below only while a widget is being edited
    AnimatedVisibility(
        visible = propertyOpen.value && editingWidget != null,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(280), { it }) + fadeIn(tween(280)),
        exit = slideOutVertically(tween(220), { it }) + fadeOut(tween(220))
    ) {
        // The content stays composed during the 220 ms exit, so it can be called with a null
        // editingWidget while sliding away. The slide lambdas return the full height, so a 1600 px
        // tall area starts and ends 1600 px below its place. Arguments are forwarded by name, so a
        // new parameter has to be added here, in PropertyPanelAreaContent and in its
        // PropertySheetContent call.
        PropertyPanelAreaContent(
            propertyOpen = propertyOpen,
            editingWidget = editingWidget,
            selectedDockWidgetItem = selectedDockWidgetItem,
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
