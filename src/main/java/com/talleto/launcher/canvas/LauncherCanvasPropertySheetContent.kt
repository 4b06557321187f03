/*
 * Renders the canvas's property-sheet overlay: a sheet for the widget being edited and, after it,
 * an editor for a single event trigger. PropertySheetContent is the outer entry point. It takes
 * the full canvas state and turns it into four callbacks (update, delete, child delete, apply
 * event action), which it passes to PropertySheetScrimContent. That inner composable itself only
 * writes the selection, picker and sheet flags. Both sheets share eventEditTrigger: the property
 * sheet sets it to a trigger name to open the editor, and closing, applying or starting a portal
 * pick sets it back to null.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.EventEditorSheet
import com.talleto.launcher.widget.WidgetPropertySheet

// 属性面板遮罩层内容：控件属性面板（editingWidget 非 null 时）+ 事件动作编辑器（eventEditTrigger 非 null 时）。
// 删除、更新、事件应用等依赖画布其余状态的动作由调用方注入。
@Composable
internal fun BoxScope.PropertySheetScrimContent(
    editingWidget: WidgetData?,
    selectedDockWidgetItem: WidgetData?,
    propertyOpen: MutableState<Boolean>,
    eventEditTrigger: MutableState<String?>,
    launchImagePicker: (onPick: (String) -> Unit) -> Unit,
    shapeChildPickerFor: MutableState<String?>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    portalPickForId: MutableState<String?>,
    dockBars: MutableState<List<DockBarData>>,
    apps: MutableState<List<AppInfo>>,
    widgets: MutableState<List<WidgetData>>,
    onUpdate: (isDockItem: Boolean, dockBarId: String?, original: WidgetData, updated: WidgetData) -> Unit,
    onDelete: (isDockItem: Boolean, dockBarId: String?, widget: WidgetData) -> Unit,
    onDeleteChild: (childId: String) -> Unit,
    onApplyEventAction: (widget: WidgetData?, trigger: String, action: WidgetAction?) -> Unit,
) {
    // A null editingWidget emits no property sheet, but the event editor below can still appear;
    // it then gets a null action, and onApplyEventAction receives a null widget.
    editingWidget?.let { data ->
        val isDockItem = selectedDockWidgetItem != null
        // 所在 Dock 条：包含该控件的第一条 bar
        val dockBarId = dockBars.value.firstOrNull { bar -> bar.items.any { it.id == data.id } }?.id
        // 形状控件的子控件
        val shapeChildren = if (data.type == WidgetType.SHAPE) {
            // The children are every canvas widget whose parentShapeId equals this widget's id,
            // kept in list order. Any non-shape type gets an empty list.
            widgets.value.filter { it.parentShapeId == data.id }
        } else {
            emptyList()
        }
        // Arguments are positional, so their order must match WidgetPropertySheet's parameters.
        // Callbacks wrapped in remember are keyed on the state holders and on any captured values,
        // so they are rebuilt only when data or isDockItem changes. The update and delete lambdas
        // are not remembered, so they are rebuilt on every composition with the current isDockItem
        // and dockBarId.
        WidgetPropertySheet(
            data,
            apps.value,
            isDockItem,
            remember(propertyOpen, eventEditTrigger) {
                {
                    // Closing clears the trigger along with propertyOpen, so the event editor
                    // cannot stay open on its own after the sheet is dismissed.
                    propertyOpen.value = false
                    eventEditTrigger.value = null
                }
            },
            { updated: WidgetData -> onUpdate(isDockItem, dockBarId, data, updated) },
            { onDelete(isDockItem, dockBarId, data) },
            remember(eventEditTrigger) {
                { trigger: String -> eventEditTrigger.value = trigger }
            },
            launchImagePicker,
            Modifier.align(Alignment.BottomCenter),
            shapeChildren,
            remember(shapeChildPickerFor, data) {
                { shapeChildPickerFor.value = data.id }
            },
            remember(selectedId, selectedDockItem, selectedChildId, propertyOpen) {
                { childId: String ->
                    selectedId.value = childId
                    // Selecting a child makes it the main selection. The dock-item and child
                    // selections are cleared, so only selectedId points at it, and the sheet is
                    // opened again for that id.
                    selectedDockItem.value = null
                    selectedChildId.value = null
                    propertyOpen.value = true
                }
            },
            { childId: String -> onDeleteChild(childId) },
            remember(propertyOpen, eventEditTrigger, data, isDockItem, selectedId, portalPickForId) {
                {
                    // Starting a portal pick records which widget waits for the pick. It then
                    // closes both the property sheet and the event editor, so the canvas is free
                    // for choosing a target.
                    portalPickForId.value = data.id
                    // A dock item leaves selectedId unchanged; only a canvas widget is made the
                    // selection for the pick.
                    if (!isDockItem) selectedId.value = data.id
                    propertyOpen.value = false
                    eventEditTrigger.value = null
                }
            },
        )
    }

    // The trigger is read once into a local so that it is smart-cast to non-null. The apply lambda
    // also captures that same value, even if the state changes before the user confirms.
    val trigger = eventEditTrigger.value
    if (trigger != null) {
        // The action is null when no widget is being edited; otherwise it is whatever the widget's
        // events return for this trigger.
        val action = editingWidget?.events?.actionFor(trigger)
        EventEditorSheet(
            trigger,
            action,
            apps.value,
            { newAction: WidgetAction? ->
                onApplyEventAction(editingWidget, trigger, newAction)
                // The handler runs first, so it sees eventEditTrigger still set. Only after it
                // returns is the trigger cleared, which closes the editor.
                eventEditTrigger.value = null
            },
            remember(eventEditTrigger) {
                { eventEditTrigger.value = null }
            },
        )
    }
}

/**
 * The property sheet with the canvas state it writes: an edit replaces the widget (a dock item in
 * its bar), an event action is written to the widget's events (HIDE_WIDGETS then picks its
 * targets on the canvas).
 */
@Composable
internal fun BoxScope.PropertySheetContent(
    editingWidget: WidgetData?,
    selectedDockWidgetItem: WidgetData?,
    propertyOpen: MutableState<Boolean>,
    eventEditTrigger: MutableState<String?>,
    launchImagePicker: (onPick: (String) -> Unit) -> Unit,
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
    multiSelectMode: MutableState<Boolean>,
) {
    // Only here is the canvas state bound into callbacks. onUpdate, onDelete and
    // onApplyEventAction build their handler when the callback is invoked and then call it at once
    // with the new value. onDeleteChild is instead built during composition and passed on as the
    // callback itself. For example, deleting a dock item that sits in bar "b1" calls
    // DeleteWidgetAction with isDockItem true and dockBarId "b1", then invokes it with no
    // arguments.
    PropertySheetScrimContent(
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
        dockBars = dockBars,
        apps = apps,
        widgets = widgets,
        onUpdate = { isDockItem, dockBarId, original, updated ->
            PropertyPanelWidgetUpdate(isDockItem, dockBarId, original, dockBars, widgets, view, viewport)(updated)
        },
        // Deleting moves the widget (or the shape child) to the recycle bin as an undoable edit; a
        // dock item leaves its bar.
        onDelete = { isDockItem, dockBarId, widget ->
            DeleteWidgetAction(
                isDockItem, dockBarId, widget, dockBars, selectedDockItem, propertyOpen, eventEditTrigger,
                dockFolderOpenId, context, scope, folderAnim, widgets, recycleBin, undoRedo, canUndo, canRedo, guides,
                batchSelectedIds, selectedId, selectedChildId, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
                widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, placement,
            )()
        },
        onDeleteChild = ChildDeleteAction(
            context, scope, folderAnim, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets,
            widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode,
            selectedBarId, selectedDockItem, placement,
        ),
        onApplyEventAction = { widget, trigger, action ->
            WidgetActionHandler(
                widget, trigger, context, dockBars, widgets, view, viewport, hidePickFor, propertyOpen, editMode,
                multiSelectMode, batchSelectedIds, selectedId, selectedDockItem, selectedChildId, selectedBarId,
                eventEditTrigger,
            )(action)
        },
    )
}
