/*
 * Wraps reads and writes of Compose MutableState holders for the launcher canvas screen, plus two
 * helpers with side effects: one loads contacts and one finishes the first-run guide. Each
 * accessor only returns or assigns state.value, so a read inside a composition still registers
 * with the snapshot system and a write notifies those readers. The caller creates and owns every
 * state object, and these functions keep no state of their own. loadContactsAsync and finishGuide
 * launch on a scope the caller passes in, so their background work ends when that scope is
 * cancelled.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.widget.AppWidgetEntry
import androidx.activity.result.ActivityResult
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talleto.launcher.widget.AppWidgetBridge
import androidx.compose.ui.geometry.Offset
import android.widget.Toast
import android.appwidget.AppWidgetManager
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.ShapeKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.talleto.launcher.data.LayoutRepository
import android.view.View
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING
import com.talleto.launcher.dock.DockItemSlotRect
import com.talleto.launcher.dock.dockItemSlot
import androidx.compose.ui.unit.dp
import kotlin.Pair

/**
 * Returns whatever Job the holder has now, without starting, joining or cancelling it.
 */
fun readJobState3(state: MutableState<Job>): Job = state.value

fun readWidgets6(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value

fun readDockBars9(state: MutableState<List<DockBarData>>): List<DockBarData> = state.value

fun readApps13(state: MutableState<List<AppInfo>>): List<AppInfo> = state.value

fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing state.value lets readers of this holder see the new value on their next snapshot read,
 * so flags set here can trigger recomposition.
 */
fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText19(state: MutableState<String>): String = state.value

fun readText22(state: MutableState<String>): String = state.value

fun readText25(state: MutableState<String>): String = state.value

fun readText28(state: MutableState<String>): String = state.value

fun readText31(state: MutableState<String>): String = state.value

fun readText34(state: MutableState<String>): String = state.value

fun readText37(state: MutableState<String>): String = state.value

private fun readText40(state: MutableState<String>): String = state.value

/**
 * Returns the whole pair in one read, so both strings come from the same snapshot value.
 */
private fun readPair43(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

fun readText46(state: MutableState<String>): String = state.value

fun readPayload49(state: MutableState<PlacementPayload>): PlacementPayload = state.value

internal fun readAppAddRequest52(state: MutableState<AppAddRequest>): AppAddRequest = state.value

fun readText55(state: MutableState<String>): String = state.value

fun readFlag58(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag61(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag65(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag68(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag69(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The list comes straight from the holder; for the contacts state, loadContactsAsync has already
 * filtered out blank names.
 */
fun readContacts75(state: MutableState<List<ContactInfo>>): List<ContactInfo> = state.value

fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag79(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Loads the contact list on the IO dispatcher, publishes it, then warms the avatar cache.
internal fun loadContactsAsync(scope: CoroutineScope, context: Context, contacts: MutableState<List<ContactInfo>>, contactsPanelEnabled: MutableState<Boolean>) {
    // launch returns at once; contacts and the flag are written only after the IO block finishes,
    // back on the scope's own dispatcher.
    scope.launch {
        val list = withContext(Dispatchers.IO) {
            // When the contacts widget is off, the block returns an empty list without querying
            // contacts, but the steps after it still run, so contacts end up empty and the flag
            // still becomes true.
            val contactsOn = LauncherRepository.isContactsWidgetEnabled(context)
            if (!contactsOn) {
                return@withContext emptyList()
            }
            val loaded = ContactListProvider.loadContacts(context)
                .filter { it.name.trim().isNotBlank() }
            loaded
        }
        // The list is published before avatars are preloaded, so the panel can show names before
        // their images are cached.
        writeContacts76(contacts, list)
        writeFlag69(contactsPanelEnabled, true)
        // This runs last in the same coroutine, so if it fails, the list and the flag are already
        // set.
        ContactListProvider.preloadAvatars(context, list)
    }
}

internal fun readAddTarget84(state: MutableState<AddTarget>): AddTarget = state.value

fun readFlag87(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag88(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText90(state: MutableState<String>): String = state.value

fun readText93(state: MutableState<String>): String = state.value

fun readWidget96(state: MutableState<WidgetData>): WidgetData = state.value

fun readText99(state: MutableState<String>): String = state.value

/**
 * Returns the menu target as stored, with no check of its contents.
 */
fun readTaskbarMenuTarget102(state: MutableState<TaskbarIconMenuTarget>): TaskbarIconMenuTarget = state.value

fun readFlag106(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag107(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readAlignGuides109(state: MutableState<List<AlignGuide>>): List<AlignGuide> = state.value

/**
 * The holder is nullable, so callers must handle a null index.
 */
fun readIndex114(state: MutableState<Int?>): Int? = state.value

private fun readTimestamp117(state: MutableState<Long>): Long = state.value

/**
 * finishGuide stores a System.currentTimeMillis value here, in milliseconds.
 */
private fun writeTimestamp118(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Ends the first-run guide, records when it ended and persists the finished flag.
fun finishGuide(step: MutableState<Int>, iconBottoms: SnapshotStateMap<Int, Rect>, scope: CoroutineScope, guideDone: MutableState<Long>, context: Context) {
    // The step becomes -1 first and synchronously, before any persistence, so the guide state
    // changes on the same frame the call is made.
    step.value = -1
    // Clears every recorded icon Rect, so no bounds from the guide are left in the map.
    iconBottoms.clear()
    // The in-memory time is set at once, but the persisted flag below is saved in a coroutine. If
    // the scope is cancelled before that coroutine runs, memory shows the guide done while storage
    // may not.
    writeTimestamp118(guideDone, System.currentTimeMillis())
    scope.launch {
        LauncherRepository.setFirstRunGuideDone(context, true)
    }
}

fun readText123(state: MutableState<String>): String = state.value

fun readWidgets126(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value

fun readText129(state: MutableState<String>): String = state.value

fun readNames133(state: MutableState<Set<String>>): Set<String> = state.value

fun readPair136(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

private fun readNames139(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag142(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag143(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readNames145(state: MutableState<Set<String>>): Set<String> = state.value

fun readNames148(state: MutableState<Set<String>>): Set<String> = state.value

fun readText151(state: MutableState<String>): String = state.value

fun readMarquee154(state: MutableState<MarqueeRect>): MarqueeRect = state.value

fun readNames157(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Returns the recycle-bin entries as stored, in the same order.
 */
fun readRecycleEntries160(state: MutableState<List<RecycleBinEntry>>): List<RecycleBinEntry> = state.value

fun readFlag164(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag165(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag167(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag168(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Float holders are read and written as-is; none of these helpers clamps or validates a range.
 */
fun readFraction170(state: MutableState<Float>): Float = state.value

fun writeFraction171(state: MutableState<Float>, value: Float) {
    state.value = value
}

fun readText173(state: MutableState<String>): String = state.value

fun readFlag176(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag177(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText179(state: MutableState<String>): String = state.value

private fun readJobState183(state: MutableState<Job>): Job = state.value

private fun readFlag186(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag187(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag191(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag192(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag194(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag195(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the layout snapshot object held now; later writes to the holder replace it rather than
 * change the returned value.
 */
private fun readLayout197(state: MutableState<LayoutSnapshot>): LayoutSnapshot = state.value

fun readText200(state: MutableState<String>): String = state.value

fun readFlag204(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag205(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlag207(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag208(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Int holders carry no bounds check, so any index an accessor writes, including a negative one, is
 * stored unchanged.
 */
fun readIndex210(state: MutableState<Int>): Int = state.value

fun writeIndex211(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readFraction213(state: MutableState<Float>): Float = state.value

fun writeFraction214(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readIndex216(state: MutableState<Int>): Int = state.value

fun writeIndex217(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFraction219(state: MutableState<Float>): Float = state.value

fun writeFraction220(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readFraction222(state: MutableState<Float>): Float = state.value

fun writeFraction223(state: MutableState<Float>, value: Float) {
    state.value = value
}

fun readFlag225(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag226(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText228(state: MutableState<String>): String = state.value

fun readIndex231(state: MutableState<Int>): Int = state.value

fun writeIndex232(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readFraction234(state: MutableState<Float>): Float = state.value

fun writeFraction235(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readIndex237(state: MutableState<Int>): Int = state.value

/**
 * Like the other writers, this assigns the value directly, so readers see it on their next
 * snapshot read.
 */
fun writeIndex238(state: MutableState<Int>, value: Int) {
    state.value = value
}

/*
 * Wraps Compose `MutableState` holders for the launcher canvas in small read and write helpers,
 * and builds the editing and undo steps on top of them. `captureLayoutState` and `pushUndoBefore`
 * record layout snapshots on an `UndoRedoStack` and mirror its flags into observable states.
 * `runEdit` copies the current canvas state into a `CanvasEditState`, lets a callback change it,
 * and then writes the results back. `applyLayoutSnapshot` puts a stored layout back in place and
 * clears any selection or transient id that no longer matches it.
 */
/**
 * Each helper only reads or assigns `.value`, so a write goes through Compose snapshot state and
 * recomposes the readers of that state.
 */
private fun readZoom(state: MutableState<Float>): Float = state.value

fun writeZoom(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readPanX(state: MutableState<Float>): Float = state.value

fun writePanX(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readPanY(state: MutableState<Float>): Float = state.value

fun writePanY(state: MutableState<Float>, value: Float) = run { state.value = value }

private fun readScale(state: MutableState<Float>): Float = state.value

fun writeScale(state: MutableState<Float>, value: Float) = run { state.value = value }

internal fun readPermissionHint(state: MutableState<ComponentPermissionHint?>): ComponentPermissionHint? = state.value

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }

private fun readPendingAdd(state: MutableState<Triple<Int, String, String>?>): Triple<Int, String, String>? = state.value

private fun readAddTarget(state: MutableState<AddTarget?>): AddTarget? = state.value

fun readDragSource(state: MutableState<String?>): String? = state.value

fun readDropHint(state: MutableState<String?>): String? = state.value

private fun readViewport(state: MutableState<ViewportState?>): ViewportState? = state.value

/**
 * The stack is a plain object that Compose does not observe, so its `canUndo` and `canRedo` flags
 * are copied into states the UI can read; it must run after every change to the stack.
 */
internal fun refreshUndoStates(
    stack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>
) {
    canUndoState.value = stack.canUndo
    canRedoState.value = stack.canRedo
}

/**
 * The snapshot holds whatever widget, dock bar and recycle bin lists the states refer to when this
 * is called.
 */
fun captureLayoutState(
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>
): LayoutSnapshot = LayoutSnapshot(
    widgets = readWidgets(widgetsState),
    dockBars = readDockBars(dockBarsState),
    recycleBin = readRecycleBin(recycleBinState)
)

fun pushUndoBefore(
    stack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    snapshot: LayoutSnapshot
) {
    // The push comes first so that the flags refreshed next describe the stack with this snapshot
    // on it.
    stack.push(snapshot)
    refreshUndoStates(stack, canUndoState, canRedoState)
}

/**
 * This works like a transaction: the callback changes only the `editState` copy, and the states
 * are written after it returns, so if `onEdit` throws, no state is changed at all.
 */
fun runEdit(
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    guidesState: MutableState<List<AlignGuide>>,
    batchSelectedIdsState: MutableState<Set<String>>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    eventEditTriggerState: MutableState<String?>,
    propertyOpenState: MutableState<Boolean>,
    exitingWidgetsState: MutableState<List<WidgetData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    widgetPinchDirState: MutableState<Int>,
    widgetPinchBaseWState: MutableState<Float>,
    widgetPinchBaseHState: MutableState<Float>,
    enteringIdState: MutableState<String?>,
    dropTargetIdState: MutableState<String?>,
    openFolderIdState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
    selectedBarIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    placementState: MutableState<PlacementPayload?>,
    onEdit: CanvasEditState.() -> Unit
) {
    // All values are read before the callback runs, so the callback sees one consistent picture of
    // the canvas rather than live states that could change partway through.
    val editState = CanvasEditState(
        widgets = readWidgets(widgetsState),
        dockBars = readDockBars(dockBarsState),
        guides = readGuides(guidesState),
        batchSelectedIds = readBatchSelectedIds(batchSelectedIdsState),
        selectedId = readSelectedId(selectedIdState),
        selectedChildId = readSelectedChildId(selectedChildIdState),
        eventEditTrigger = readEventEditTrigger(eventEditTriggerState),
        propertyOpen = readPropertyOpen(propertyOpenState),
        exitingWidgets = readExitingWidgets(exitingWidgetsState),
        recycleBin = readRecycleBin(recycleBinState),
        widgetPinchDir = readWidgetPinchDir(widgetPinchDirState),
        widgetPinchBaseW = readWidgetPinchBaseW(widgetPinchBaseWState),
        widgetPinchBaseH = readWidgetPinchBaseH(widgetPinchBaseHState),
        enteringId = readEnteringId(enteringIdState),
        dropTargetId = readDropTargetId(dropTargetIdState),
        openFolderId = readOpenFolderId(openFolderIdState),
        editMode = readEditMode(editModeState),
        selectedBarId = readSelectedBarId(selectedBarIdState),
        selectedDockItem = readSelectedDockItem(selectedDockItemState),
        placement = readPlacement(placementState)
    )
    // The callback mutates the fields of `editState` in place; nothing is returned, and the writes
    // below read the changed fields back.
    onEdit(editState)
    // Every state is assigned again even if its value did not change.
    writeWidgets(widgetsState, editState.widgets)
    writeDockBars(dockBarsState, editState.dockBars)
    writeGuides(guidesState, editState.guides)
    writeBatchSelectedIds(batchSelectedIdsState, editState.batchSelectedIds)
    writeSelectedId(selectedIdState, editState.selectedId)
    writeSelectedChildId(selectedChildIdState, editState.selectedChildId)
    writeEventEditTrigger(eventEditTriggerState, editState.eventEditTrigger)
    writePropertyOpen(propertyOpenState, editState.propertyOpen)
    writeExitingWidgets(exitingWidgetsState, editState.exitingWidgets)
    writeRecycleBin(recycleBinState, editState.recycleBin)
    writeWidgetPinchDir(widgetPinchDirState, editState.widgetPinchDir)
    writeWidgetPinchBaseW(widgetPinchBaseWState, editState.widgetPinchBaseW)
    writeWidgetPinchBaseH(widgetPinchBaseHState, editState.widgetPinchBaseH)
    writeEnteringId(enteringIdState, editState.enteringId)
    writeDropTargetId(dropTargetIdState, editState.dropTargetId)
    writeOpenFolderId(openFolderIdState, editState.openFolderId)
    writeEditMode(editModeState, editState.editMode)
    writeSelectedBarId(selectedBarIdState, editState.selectedBarId)
    writeSelectedDockItem(selectedDockItemState, editState.selectedDockItem)
    writePlacement(placementState, editState.placement)
}

internal fun settleWidgets(
    pendingTarget: MutableState<String?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    guides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    hoverTarget: MutableState<String?>,
    dragTarget: MutableState<String?>,
    dropTarget: MutableState<String?>,
    isDragging: MutableState<Boolean>,
    previousWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    activePointer: MutableState<Int>,
    lastX: MutableState<Float>,
    lastY: MutableState<Float>,
    editTarget: MutableState<String?>,
    editSource: MutableState<String?>,
    hasChanges: MutableState<Boolean>,
    menuTarget: MutableState<String?>,
    menuSource: MutableState<String?>,
    pendingPlacement: MutableState<PlacementPayload?>,
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    ids: Set<String>,
) {
    // A pending folder merge replaces the normal settle.
    val folderTarget = readDropTargetId(pendingTarget)
    // The pending target is cleared before branching, so it is consumed exactly once whether or
    // not a merge follows.
    writeDropTargetId(pendingTarget, null)
    if (folderTarget != null) {
        runEdit(
            widgets, dockBars, guides, selectedIds, hoverTarget, dragTarget, dropTarget, isDragging, previousWidgets,
            recycleBin, activePointer, lastX, lastY, editTarget, pendingTarget, editSource, hasChanges, menuTarget,
            menuSource, pendingPlacement,
        ) { mergeIntoFolder(folderTarget, ids) }
        // Returning here skips settleWidget, so widgets merged into a folder are not also settled.
        return
    }
    // Only a single-id drag is settled; multi-selections keep their dropped positions, and an
    // empty set does nothing.
    if (ids.size == 1) settleWidget(density, viewport, settings, widgets, ids.first())
}

internal fun menuAdjustStart(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
) {
    // Snapshot the layout for undo when a menu adjustment starts.
    pushUndoBefore(undoStack, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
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
        shapeKind = ShapeKind.RECTANGLE,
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

/**
 * 在形状内添加子组件：按默认尺寸在内容区（扣除内边距）居中，记录撤销后选中该子组件。
 */
internal fun addShapeChild(
    density: Density,
    view: View,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    parent: WidgetData,
    child: WidgetData,
) {
    // The default dp size for the child's type is converted to pixels with the current density.
    val (wDp, hDp) = WidgetDefaults.sizeDpFor(child.type)
    val wPx = with(density) { wDp.dp.toPx() }
    val hPx = with(density) { hDp.dp.toPx() }
    val padding = parent.style.contentPadding
    // 状态栏形状壳以容器宽度为准
    val innerW = ((if (parent.isStatusBarShape) view.width.toFloat() else parent.width) - padding * 2).coerceAtLeast(0f)
    // Inner size removes padding on both sides and is floored at 0. For a parent 300px wide with
    // padding 10, a 100px child gets innerW 280 and x 90; a child larger than the area gets 0.
    val innerH = (parent.height - padding * 2).coerceAtLeast(0f)
    val positioned = child.copy(
        x = ((innerW - wPx) / 2f).coerceAtLeast(0f),
        y = ((innerH - hPx) / 2f).coerceAtLeast(0f),
        width = wPx,
        height = hPx,
        parentShapeId = parent.id,
    )
    // As in paste, the undo snapshot is taken before the list changes.
    pushUndoBefore(undoRedo, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    setWidgets(widgetsState, widgetsOf(widgetsState) + positioned)
    // The selection moves to the new child; bar and batch selections are left as they were.
    setSelectedId(selectedIdState, null)
    setSelectedDockItem(selectedDockItemState, null)
    setSelectedChildId(selectedChildIdState, positioned.id)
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

// Reads and writes of the states that requestContextualAdd and wrapWidgetIntoShape step through.
internal fun widgetListOf(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
private fun dockChildId(state: MutableState<String?>): String? = state.value
private fun dockFallbackId(state: MutableState<String?>): String? = state.value
private fun selectedShapeChildId(state: MutableState<String?>): String? = state.value
private fun selectedWidgetId(state: MutableState<String?>): String? = state.value
internal fun setDockFolderTarget(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
internal fun setDockTargetId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setShapeSelectionId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setFolderTargetId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAddSheetVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFocusedWidgetId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSelectedShapeChildId(state: MutableState<String?>, value: String?) { state.value = value }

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

// Reads of the add-target holders that currentAddTarget steps through.
private fun dockTargetId(state: MutableState<String?>): String? = state.value
private fun isAddSheetVisible(state: MutableState<Boolean>): Boolean = state.value
private fun dockFolderTarget(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun shapeSelectionId(state: MutableState<String?>): String? = state.value
private fun folderTargetId(state: MutableState<String?>): String? = state.value

/** Picks a system app widget for the add menu's target: allocates its host id, then binds and places it. */
internal fun pickAppWidget(scope: CoroutineScope, pendingAppWidgetTarget: MutableState<AddTarget?>, context: Context, notificationAuthorized: Boolean, permissionHint: MutableState<ComponentPermissionHint?>, placement: MutableState<PlacementPayload?>, widgets: MutableState<List<WidgetData>>, dockBars: MutableState<List<DockBarData>>, recycleBin: MutableState<List<RecycleBinEntry>>, undoRedo: UndoRedoStack, canUndo: MutableState<Boolean>, canRedo: MutableState<Boolean>, density: Density, selectedDockItem: MutableState<String?>, view: View, selectedId: MutableState<String?>, selectedChildId: MutableState<String?>, guides: MutableState<List<AlignGuide>>, batchSelectedIds: MutableState<Set<String>>, eventEditTrigger: MutableState<String?>, propertyOpen: MutableState<Boolean>, exitingWidgets: MutableState<List<WidgetData>>, widgetPinchDir: MutableState<Int>, widgetPinchBaseW: MutableState<Float>, widgetPinchBaseH: MutableState<Float>, enteringId: MutableState<String?>, dropTargetId: MutableState<String?>, openFolderId: MutableState<String?>, editMode: MutableState<Boolean>, selectedBarId: MutableState<String?>, pendingAppWidgetBind: MutableState<Triple<Int, String, String>?>, appWidgetBindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, entry: AppWidgetEntry, target: AddTarget) {
    // The target is recorded before the background work starts, so it is already set when the
    // main-thread bind step runs.
    pendingAppWidgetTarget.value = target
    scope.launch(Dispatchers.IO) {
        // Allocation runs on the IO dispatcher to keep it off the main thread. It returns a pair
        // of the host id and a flag saying whether binding it was allowed.
        val allocation = AppWidgetBridge.allocate(context, entry.provider)
        val appWidgetId = allocation.first
        val bound = allocation.second
        // Binding switches back to the main dispatcher because it writes Compose state and may
        // launch an activity through appWidgetBindLauncher. The bound flag is passed through so
        // the bind step knows whether the user must still grant the bind.
        withContext(Dispatchers.Main) { bindPickedAppWidget(id = appWidgetId, context = context, bound = bound, target = target, entry = entry, pendingAppWidgetTarget = pendingAppWidgetTarget, notificationAuthorized = notificationAuthorized, permissionHint = permissionHint, placement = placement, widgets = widgets, dockBars = dockBars, recycleBin = recycleBin, undoRedo = undoRedo, canUndo = canUndo, canRedo = canRedo, density = density, selectedDockItem = selectedDockItem, view = view, selectedId = selectedId, selectedChildId = selectedChildId, guides = guides, batchSelectedIds = batchSelectedIds, eventEditTrigger = eventEditTrigger, propertyOpen = propertyOpen, exitingWidgets = exitingWidgets, widgetPinchDir = widgetPinchDir, widgetPinchBaseW = widgetPinchBaseW, widgetPinchBaseH = widgetPinchBaseH, enteringId = enteringId, dropTargetId = dropTargetId, openFolderId = openFolderId, editMode = editMode, selectedBarId = selectedBarId, pendingAppWidgetBind = pendingAppWidgetBind, appWidgetBindLauncher = appWidgetBindLauncher) }
    }
}

// ── Copy and paste ──

/** 复制：仅支持桌面上的顶层组件（不在形状内），选中子组件时提示不支持 */
internal fun startWidgetCopy(
    context: Context,
    selectedChildIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    widgetsState: MutableState<List<WidgetData>>,
    clipboardIdState: MutableState<String?>,
    copyPendingState: MutableState<Boolean>,
    ) {
    // A selected child always refuses the copy, even when a top-level id is also selected. A
    // selected widget that sits inside a shape or no longer exists also gives null, and every null
    // result shows the toast and returns.
    val target = when {
        selectedChildIdState.value != null -> null // 子组件不支持复制
        selectedIdState.value != null ->
            widgetsState.value.firstOrNull { it.id == selectedIdState.value && it.parentShapeId == null }
        else -> null
    } ?: run {
        Toast.makeText(context, "该对象暂不支持复制，请选中桌面上的组件", Toast.LENGTH_SHORT).show()
        return
    }
    // Only the id is kept, so a paste reads the widget as it is at paste time and does nothing if
    // the widget is gone.
    clipboardIdState.value = target.id
    // A refused copy returns before this line, leaving the pending flag as it was.
    copyPendingState.value = false
}

/**
 * 把剪贴板里的组件粘贴到落点：普通组件以 offset 为中心，置顶组件按 dropOffset 设比例位置，
 * 状态栏形状壳保持原位。AppWidget 需在后台重新分配 appWidgetId 后再提交。
 */
internal fun pasteWidgetAt(
    view: View,
    scope: CoroutineScope,
    clipboardIdState: MutableState<String?>,
    widgetsState: MutableState<List<WidgetData>>,
    context: Context,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    offset: Offset,
    dropOffset: Offset,
    ) {
    // The clipboard is emptied before the source lookup, so each copy allows at most one paste
    // attempt, even when nothing gets pasted.
    val sourceId = clipboardIdState.value
    clipboardIdState.value = null
    val source = widgetsState.value.firstOrNull { it.id == sourceId } ?: return
    // 克隆体及其子组件的副本
    val (template, childClones) = buildPasteTemplate(source, widgetsState.value)
    val containerW = view.width.toFloat()
    val containerH = view.height.toFloat()
    // Status-bar shells keep the template position. Pinned widgets get ratios centred on
    // dropOffset and kept inside the view: width 200 dropped at x 540 in a 1080px view gives
    // 440/1080 ≈ 0.407, capped at 880/1080. All other widgets get unclamped pixel x and y centred
    // on offset.
    val pasted = if (template.isStatusBarShape) {
        // 状态栏形状壳：保持原位
        template
    } else if (template.pinned) {
        // 置顶组件：以释放落点为中心设比例位置，限制在屏内
        template.copy(
            pinXRatio = ((dropOffset.x - template.width / 2f) / containerW)
                .coerceIn(0f, ((containerW - template.width) / containerW).coerceAtLeast(0f)),
            pinYRatio = ((dropOffset.y - template.height / 2f) / containerH)
                .coerceIn(0f, ((containerH - template.height) / containerH).coerceAtLeast(0f)),
        )
    } else {
        // 以落点为中心
        template.copy(
            x = offset.x - template.width / 2f,
            y = offset.y - template.height / 2f,
        )
    }
    // Non-AppWidget types commit at once on the calling thread; only AppWidgets wait for a newly
    // allocated appWidgetId.
    if (pasted.type != WidgetType.APPWIDGET) {
        pasteWidgetAtCommit(childClones, pasted, widgetsState, dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, enteringIdState, selectedIdState, selectedChildIdState, selectedDockItemState, selectedBarIdState, batchSelectedIdsState)
        return
    }
    scope.launch(Dispatchers.IO) {
        // runCatching turns any exception from the provider lookup into null. A null provider
        // skips allocation and ends in the failure toast.
        val cn = runCatching {
            AppWidgetManager.getInstance(context).getAppWidgetInfo(source.appWidgetId)?.provider?.flattenToString()
        }.getOrNull()
        // allocate takes the flattened provider string, and only the first element of its Pair
        // result is used later.
        val allocation = cn?.let { AppWidgetBridge.allocate(context, it) }
        // The commit and the toast run on Dispatchers.Main because they change Compose state and
        // show a Toast.
        withContext(Dispatchers.Main) {
            pasteWidgetAtMain(
                allocation,
                context,
                pasted,
                childClones,
                widgetsState,
                dockBarsState,
                recycleBinState,
                undoRedo,
                canUndoState,
                canRedoState,
                enteringIdState,
                selectedIdState,
                selectedChildIdState,
                selectedDockItemState,
                selectedBarIdState,
                batchSelectedIdsState
            )
        }
    }
}

/**
 * Shared commit for both paste paths. It records an undo snapshot, appends the child clones before
 * the parent clone, puts the clone's id into enteringIdState and selectedIdState, and clears the
 * child, dock-item, bar and batch selections.
 */
private fun pasteWidgetAtCommit(
    childClones: List<WidgetData>,
    pasted: WidgetData,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    ) {
    // The snapshot is taken before the list changes, so undo restores the layout without the
    // pasted widgets.
    pushUndoBefore(undoRedo, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    widgetsState.value = widgetsState.value + childClones + pasted
    enteringIdState.value = pasted.id
    selectedIdState.value = pasted.id
    selectedChildIdState.value = null
    selectedDockItemState.value = null
    selectedBarIdState.value = null
    batchSelectedIdsState.value = emptySet()
}

/**
 * 主线程收尾：带上新分配的 appWidgetId 后提交粘贴。
 */
private fun pasteWidgetAtMain(
    allocation: Pair<Int, *>?,
    context: Context,
    pasted: WidgetData,
    childClones: List<WidgetData>,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    ) {
    // A null allocation drops the paste with a toast and no undo entry, even though the clipboard
    // was already cleared.
    if (allocation == null) {
        Toast.makeText(context, "原组件不可粘贴", Toast.LENGTH_SHORT).show()
        return
    }
    // A negative id means the allocation failed; an id the system did not bind is handed back.
    if (allocation.first < 0) {
        Toast.makeText(context, "原小组件绑定已失效，无法复制", Toast.LENGTH_SHORT).show()
        return
    }
    if (allocation.second != true) {
        AppWidgetBridge.release(allocation.first)
        Toast.makeText(context, "小组件复制需系统授权，暂不支持", Toast.LENGTH_SHORT).show()
        return
    }
    val finalWidget = pasted.copy(appWidgetId = allocation.first)
    pasteWidgetAtCommit(childClones, finalWidget, widgetsState, dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, enteringIdState, selectedIdState, selectedChildIdState, selectedDockItemState, selectedBarIdState, batchSelectedIdsState)
}

// Restores a layout snapshot and clears any selection or transient state that refers
// to widgets or dock items no longer present in it.
internal fun applyLayoutSnapshot(
    scope: kotlinx.coroutines.CoroutineScope,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    exitingWidgetsState: MutableState<List<WidgetData>>,
    enteringIdState: MutableState<String?>,
    pendingChildIdState: MutableState<String?>,
    context: Context,
    selectedIdState: MutableState<String?>,
    propertyOpenState: MutableState<Boolean>,
    eventEditTriggerState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedSlotState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    openFolderIdState: MutableState<String?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    lastSnapshotState: MutableState<LayoutSnapshot?>,
    snapshot: LayoutSnapshot
) {
    // The three layout lists are replaced first, so every check below compares against the
    // restored layout and not the one being discarded.
    writeWidgets(widgetsState, snapshot.widgets)
    writeDockBars(dockBarsState, snapshot.dockBars)
    writeRecycleBin(recycleBinState, snapshot.recycleBin)
    // A widget that exists again in the snapshot is taken off the exiting list; for example,
    // exiting [a, b] with a restored leaves [b].
    writeExitingWidgets(
        exitingWidgetsState,
        readExitingWidgets(exitingWidgetsState).filter { exiting -> snapshot.widgets.none { it.id == exiting.id } }
    )
    // An entering id that points to a widget missing from the snapshot is cleared; ids still
    // present are kept.
    val enteringId = readEnteringId(enteringIdState)
    if (enteringId != null && snapshot.widgets.none { it.id == enteringId }) {
        writeEnteringId(enteringIdState, null)
    }
    val pendingChild = readPendingChildId(pendingChildIdState)
    if (pendingChild != null && snapshot.widgets.none { it.id == pendingChild }) {
        writePendingChildId(pendingChildIdState, null)
    }
    // The recycle bin is saved on the IO dispatcher without waiting, so this function returns
    // before the write finishes.
    scope.launch(Dispatchers.IO) { LayoutRepository.saveRecycleBin(context, snapshot.recycleBin) }
    // When the selected widget is gone, the property panel is closed and the event edit trigger is
    // reset, so neither refers to a missing widget.
    val selectedId = readSelectedId(selectedIdState)
    if (selectedId != null && snapshot.widgets.none { it.id == selectedId }) {
        writeSelectedId(selectedIdState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedDockItem = readSelectedDockItem(selectedDockItemState)
    // A dock item counts as present if any bar in the snapshot has an item with that id.
    if (selectedDockItem != null && snapshot.dockBars.none { bar -> bar.items.any { it.id == selectedDockItem } }) {
        writeSelectedDockItem(selectedDockItemState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedChild = readSelectedChildId(selectedChildIdState)
    // The child id is matched only against the top-level `snapshot.widgets` ids, in the same way
    // as the selected widget.
    if (selectedChild != null && snapshot.widgets.none { it.id == selectedChild }) {
        writeSelectedChildId(selectedChildIdState, null)
        writePropertyOpen(propertyOpenState, false)
        writeEventEditTrigger(eventEditTriggerState, null)
    }
    val selectedSlot = readSelectedSlot(selectedSlotState)
    // A stale slot is cleared, but unlike the other selections this does not close the property
    // panel.
    if (selectedSlot != null && snapshot.widgets.none { it.id == selectedSlot }) writeSelectedSlot(selectedSlotState, null)
    val batch = readBatchSelectedIds(batchSelectedIdsState)
    // Only ids still in the snapshot are kept; for example, {a, b, c} with only a and c restored
    // becomes {a, c}, and a set whose ids are all gone becomes empty.
    writeBatchSelectedIds(batchSelectedIdsState, batch.filter { id -> snapshot.widgets.any { it.id == id } }.toSet())
    val openFolder = readOpenFolderId(openFolderIdState)
    if (openFolder != null && snapshot.widgets.none { it.id == openFolder }) {
        writeOpenFolderId(openFolderIdState, null)
        // `snapTo` is a suspend call, so it is launched in `scope`; the folder id is already null
        // by the time the animation resets.
        scope.launch { folderAnim.snapTo(0f) }
    }
    // This reads `propertyOpen` after the checks above, which may have closed the panel; if the
    // panel is still open, a fresh capture of the restored layout is stored, and otherwise the
    // last snapshot is null.
    writeLastSnapshot(lastSnapshotState, if (readPropertyOpen(propertyOpenState)) captureLayoutState(widgetsState, dockBarsState, recycleBinState) else null)
}

internal fun nudgeWidgetBy(
    viewport: MutableState<ViewportState>,
    widgets: MutableState<List<WidgetData>>,
    id: String,
    worldDx: Float,
    worldDy: Float,
) {
    val index = readWidgets(widgets).indexOfFirst { it.id == id }
    if (index < 0) return
    val window = readWidgets(widgets)[index]
    // Pinned widgets ignore nudges entirely.
    if (window.pinned) return
    // The floor of 0.05 keeps the division finite; at scale 2 a 10 px offset moves 5 units, while
    // a scale of 0 acts as 0.05 and turns 10 into 200.
    val scale = viewport.value.scale.coerceAtLeast(0.05f)
    val next = readWidgets(widgets).toMutableList()
    // Status-bar shaped widgets always stay at x = 0, so only their y changes.
    next[index] = window.copy(
        x = if (window.isStatusBarShape) 0f else window.x + worldDx / scale,
        y = window.y + worldDy / scale,
    )
    writeWidgets(widgets, next)
}

/**
 * 双指缩放底栏：先锁定方向（1 = 仅横向，2 = 仅纵向，其他 = 等比，0 = 未锁定不处理），
 * 以起始尺寸按缩放比例算新尺寸，最小 24px，并保持中心不动、至少 24px 留在屏内。
 */
internal fun pinchResizeBar(
    density: Density,
    view: View,
    dockBarsState: MutableState<List<DockBarData>>,
    pinchDirectionState: MutableState<Int>,
    pinchStartBarWidthState: MutableState<Float>,
    pinchStartBarHeightState: MutableState<Float>,
    pinchStartBarXState: MutableState<Float>,
    pinchStartBarYState: MutableState<Float>,
    barId: String,
    scaleX: Float,
    scaleY: Float,
    spanDeltaX: Float,
    spanDeltaY: Float,
) {
    // A bar id that is not in the current list ends this gesture step with no change.
    val idx = dockBarsState.value.indexOfFirst { it.id == barId }
    if (idx < 0) return
    // pinchDirectionLock receives both span deltas, a 14dp threshold in pixels and the lock stored
    // so far, and returns the lock for this step.
    val lock = pinchDirectionLock(
        spanDeltaX, spanDeltaY,
        with(density) { 14.dp.toPx() },
        lambda237(pinchDirectionState),
    )
    // The lock is stored before any size work, so it is kept even when this step returns early on
    // lock 0.
    lambda238(pinchDirectionState, lock)
    val newWidth: Float
    val newHeight: Float
    // Sizes always scale from the values in the pinchStart states, not from the bar's current
    // size, so steps don't compound: a start width of 100 with scaleX 1.5 gives 150 whatever
    // earlier steps produced.
    when (lock) {
        1 -> { newWidth = lambda240(pinchStartBarWidthState) * scaleX; newHeight = lambda243(pinchStartBarHeightState) }
        2 -> { newWidth = lambda240(pinchStartBarWidthState); newHeight = lambda243(pinchStartBarHeightState) * scaleY }
        // Any lock other than 0, 1 or 2 scales uniformly by the geometric mean
        // sqrt(scaleX*scaleY), so scaleX 2 with scaleY 0.5 keeps the size unchanged.
        0 -> return
        else -> { val s = kotlin.math.sqrt(scaleX * scaleY); newWidth = lambda240(pinchStartBarWidthState) * s; newHeight = lambda243(pinchStartBarHeightState) * s }
    }
    // The 24px floor is applied before centring, so the offset below uses the clamped size.
    val w = newWidth.coerceAtLeast(24f)
    val h = newHeight.coerceAtLeast(24f)
    val containerW = view.width.toFloat()
    val containerH = view.height.toFloat()
    // 中心不动：起始位置减去尺寸增量的一半
    val newX = (lambda246(pinchStartBarXState) - (w - lambda240(pinchStartBarWidthState)) / 2f).coerceIn(-(w - 24f), (containerW - 24f))
    // As for x, the start position minus half the size change keeps the centre fixed, then the
    // clamp leaves at least 24px on screen. For example, start y 50 and height 100→150 gives y 25,
    // and a 2000px view allows y in [-126, 1976].
    val newY = (lambda249(pinchStartBarYState) - (h - lambda243(pinchStartBarHeightState)) / 2f).coerceIn(-(h - 24f), (containerH - 24f))
    // Copying the list and replacing one element hands the state a new list instance.
    val copy = dockBarsState.value.toMutableList()
    // Position is saved as view-size ratios and size in pixels, so after a pinch this bar no
    // longer falls back to barAutoSize.
    copy[idx] = copy[idx].copy(xRatio = newX / containerW, yRatio = newY / containerH, widthPx = w, heightPx = h)
    lambda10(dockBarsState, copy)
}

/** 按屏幕位移移动底栏，至少 24px 留在屏内 */
internal fun moveBarBy(
    view: View,
    dockBarsState: MutableState<List<DockBarData>>,
    density: Density,
    barId: String,
    dx: Float,
    dy: Float,
) {
    val idx = dockBarsState.value.indexOfFirst { it.id == barId }
    if (idx < 0) return
    val bar = dockBarsState.value[idx]
    // Bars with a null widthPx or heightPx use barAutoSize, because the clamp needs the size to
    // limit how far the bar goes off the left or top edge.
    val (autoW, autoH) = barAutoSize(density, bar)
    val width = bar.widthPx ?: autoW
    val height = bar.heightPx ?: autoH
    val containerW = view.width.toFloat()
    val containerH = view.height.toFloat()
    // The ratio is turned back into pixels, moved by the delta and clamped. In a 1080px view, a
    // 200px bar at x 972 dragged +150 stops at 1056.
    val x = (bar.xRatio * containerW + dx).coerceIn(-(width - 24f), (containerW - 24f))
    val y = (bar.yRatio * containerH + dy).coerceIn(-(height - 24f), (containerH - 24f))
    val copy = dockBarsState.value.toMutableList()
    // Only the ratios change; the stored pixel size, null or not, stays as it was.
    copy[idx] = copy[idx].copy(xRatio = x / containerW, yRatio = y / containerH)
    lambda10(dockBarsState, copy)
}

internal fun dockSlotForMenu(density: Density, bar: DockBarData, source: WidgetData?, index: Int): Triple<DockItemSlotRect, Float, Float> {
    // Icon size is clamped to 28–96 dp before conversion, matching dockBarMenuSize so both
    // functions agree on the bar's extent.
    val iconPx = with(density) { Dp(bar.itemSize.coerceIn(28f, 96f)).toPx() }
    val spacingPx = with(density) { DOCK_ITEM_SPACING.toPx() }
    val paddingPx = with(density) { DOCK_BAR_PADDING.toPx() }
    // Main-axis content is n icons plus n−1 gaps; e.g. 4 icons of 48 px with 8 px spacing and 12
    // px padding give 216, so a horizontal bar is 240 wide and 72 tall. With no items the gap
    // count floors at 0 and the size falls back to 24.
    val contentMain = (iconPx * bar.items.size + spacingPx * (bar.items.size - 1).coerceAtLeast(0)).toFloat()
    val contentCross = (iconPx + paddingPx * 2f).toFloat()
    val defaultWidth = if (bar.horizontal) contentMain + paddingPx * 2f else contentCross
    val defaultHeight = if (bar.horizontal) contentCross else contentMain + paddingPx * 2f
    val width = (bar.widthPx ?: defaultWidth).coerceAtLeast(24f)
    val height = (bar.heightPx ?: defaultHeight).coerceAtLeast(24f)
    // The final flag tells dockItemSlot whether the width is custom rather than computed.
    val slot = dockItemSlot(
        index,
        bar.items.size,
        bar.horizontal,
        iconPx,
        spacingPx,
        paddingPx,
        width,
        height,
        bar.widthPx != null,
    )
    // The resolved bar size is returned alongside the slot so callers need not recompute it.
    return Triple(slot, width, height)
}

/** Natural (or custom) dock size, independent of which item slot is clicked. */
internal fun dockBarMenuSize(density: Density, bar: DockBarData): Pair<Float, Float> {
    val iconPx = with(density) { Dp(bar.itemSize.coerceIn(28f, 96f)).toPx() }
    val spacingPx = with(density) { DOCK_ITEM_SPACING.toPx() }
    val paddingPx = with(density) { DOCK_BAR_PADDING.toPx() }
    val contentMain = (iconPx * bar.items.size + spacingPx * (bar.items.size - 1).coerceAtLeast(0)).toFloat()
    val contentCross = (iconPx + paddingPx * 2f).toFloat()
    val defaultWidth = if (bar.horizontal) contentMain + paddingPx * 2f else contentCross
    val defaultHeight = if (bar.horizontal) contentCross else contentMain + paddingPx * 2f
    return Pair(
        (bar.widthPx ?: defaultWidth).coerceAtLeast(24f),
        (bar.heightPx ?: defaultHeight).coerceAtLeast(24f),
    )
}

/**
 * Named reads and writes of the canvas states that runEdit and applyLayoutSnapshot go through; each
 * only returns or assigns state.value.
 */
internal fun readWidgets(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
internal fun writeWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }
internal fun readDockBars(state: MutableState<List<DockBarData>>): List<DockBarData> = state.value
internal fun writeDockBars(state: MutableState<List<DockBarData>>, value: List<DockBarData>) { state.value = value }
internal fun readGuides(state: MutableState<List<AlignGuide>>): List<AlignGuide> = state.value
internal fun writeGuides(state: MutableState<List<AlignGuide>>, value: List<AlignGuide>) { state.value = value }
internal fun readBatchSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun writeBatchSelectedIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun readSelectedId(state: MutableState<String?>): String? = state.value
internal fun writeSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readSelectedChildId(state: MutableState<String?>): String? = state.value
internal fun writeSelectedChildId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readEventEditTrigger(state: MutableState<String?>): String? = state.value
internal fun writeEventEditTrigger(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readPropertyOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun writePropertyOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readExitingWidgets(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
internal fun writeExitingWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }
internal fun readRecycleBin(state: MutableState<List<RecycleBinEntry>>): List<RecycleBinEntry> = state.value
internal fun writeRecycleBin(state: MutableState<List<RecycleBinEntry>>, value: List<RecycleBinEntry>) { state.value = value }
internal fun readWidgetPinchDir(state: MutableState<Int>): Int = state.value
internal fun writeWidgetPinchDir(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readWidgetPinchBaseW(state: MutableState<Float>): Float = state.value
internal fun writeWidgetPinchBaseW(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readWidgetPinchBaseH(state: MutableState<Float>): Float = state.value
internal fun writeWidgetPinchBaseH(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readEnteringId(state: MutableState<String?>): String? = state.value
internal fun writeEnteringId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readDropTargetId(state: MutableState<String?>): String? = state.value
internal fun writeDropTargetId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readOpenFolderId(state: MutableState<String?>): String? = state.value
internal fun writeOpenFolderId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readEditMode(state: MutableState<Boolean>): Boolean = state.value
internal fun writeEditMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSelectedBarId(state: MutableState<String?>): String? = state.value
internal fun writeSelectedBarId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readSelectedDockItem(state: MutableState<String?>): String? = state.value
internal fun writeSelectedDockItem(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readPlacement(state: MutableState<PlacementPayload?>): PlacementPayload? = state.value
internal fun writePlacement(state: MutableState<PlacementPayload?>, value: PlacementPayload?) { state.value = value }
internal fun readPendingChildId(state: MutableState<String?>): String? = state.value
internal fun writePendingChildId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readSelectedSlot(state: MutableState<String?>): String? = state.value
internal fun writeSelectedSlot(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeLastSnapshot(state: MutableState<LayoutSnapshot?>, value: LayoutSnapshot?) { state.value = value }
internal fun writeContacts76(state: MutableState<List<ContactInfo>>, value: List<ContactInfo>) { state.value = value }

// Numbered reads and writes that pinchResizeBar and moveBarBy call.
private fun lambda237(state: MutableState<Int>): Int = state.value
private fun lambda238(state: MutableState<Int>, value: Int) { state.value = value }
private fun lambda240(state: MutableState<Float>): Float = state.value
private fun lambda243(state: MutableState<Float>): Float = state.value
private fun lambda246(state: MutableState<Float>): Float = state.value
private fun lambda249(state: MutableState<Float>): Float = state.value
private fun lambda10(state: MutableState<List<DockBarData>>, value: List<DockBarData>) { state.value = value }

// Semantic setters of the shared canvas states, as the handlers name them.
internal fun setHidePickFor(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
internal fun setPropertyOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setMultiSelectMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBatchSelectedIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSelectedDockItem(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSelectedChildId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSelectedBarId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setEventEditTrigger(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setDockChildId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setTaskbarIconMenu(state: MutableState<TaskbarIconMenuTarget?>, value: TaskbarIconMenuTarget?) { state.value = value }

/** Dock-bar menu: whole-bar geometry (distinct from per-item editing). */
internal fun menuBarNudge(
    view: View,
    dockBars: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    density: Density,
    dx: Float,
    dy: Float,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == readSelectedId(selectedId) } ?: return
    // Floors of 1 keep the later ratio division from dividing by zero before the view is measured.
    val canvasWidth = view.width.toFloat().coerceAtLeast(1f)
    val canvasHeight = view.height.toFloat().coerceAtLeast(1f)
    val (width, height) = dockBarMenuSize(density, bar)
    val minVisible = 24f
    // The clamp keeps minVisible pixels of the bar on screen; with a 1080 px canvas and a 240 px
    // bar, left ranges from −216 to 1056.
    val left = (bar.xRatio * canvasWidth + dx).coerceIn(-(width - minVisible), canvasWidth - minVisible)
    val top = (bar.yRatio * canvasHeight + dy).coerceIn(-(height - minVisible), canvasHeight - minVisible)
    writeDockBars(dockBars, readDockBars(dockBars).map {
        // Position is stored back as fractions of the canvas, not pixels.
        if (it.id == bar.id) it.copy(xRatio = left / canvasWidth, yRatio = top / canvasHeight) else it
    })
}

internal fun menuBarResize(
    density: Density,
    view: View,
    dockBars: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    widthDp: Float?,
    heightDp: Float?,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == readSelectedId(selectedId) } ?: return
    // A null dimension keeps the bar's current size, its custom size if set and its natural size
    // otherwise.
    val newWidth = widthDp?.let { with(density) { Dp(it).toPx() } }
    val newHeight = heightDp?.let { with(density) { Dp(it).toPx() } }
    // Sizes are clamped between 24 and 4000 dp, converted to pixels.
    val minPx = with(density) { Dp(24f).toPx() }
    val maxPx = with(density) { Dp(4000f).toPx() }
    val (naturalWidth, naturalHeight) = dockBarMenuSize(density, bar)
    val width = (newWidth ?: naturalWidth).coerceIn(minPx, maxPx)
    val height = (newHeight ?: naturalHeight).coerceIn(minPx, maxPx)
    val canvasWidth = view.width.toFloat().coerceAtLeast(1f)
    val canvasHeight = view.height.toFloat().coerceAtLeast(1f)
    // Position is re-clamped with the new size so a resized bar still keeps 24 px visible.
    val left = (bar.xRatio * canvasWidth).coerceIn(-(width - 24f), canvasWidth - 24f)
    val top = (bar.yRatio * canvasHeight).coerceIn(-(height - 24f), canvasHeight - 24f)
    writeDockBars(dockBars, readDockBars(dockBars).map {
        // Both dimensions are always written, so after any resize the bar carries explicit widthPx
        // and heightPx.
        if (it.id == bar.id) it.copy(
            xRatio = left / canvasWidth,
            yRatio = top / canvasHeight,
            widthPx = width,
            heightPx = height,
        ) else it
    })
}

internal fun reorderDockItem(
    dockBars: MutableState<List<DockBarData>>,
    dockId: String,
    itemId: String,
    targetIndex: Int,
) {
    val bar = readDockBars(dockBars).firstOrNull { it.id == dockId } ?: return
    val fromIndex = bar.items.indexOfFirst { it.id == itemId }
    if (fromIndex < 0) return
    // Out-of-range targets are clamped; with 3 items a target of 5 becomes 2.
    val clamped = targetIndex.coerceIn(0, bar.items.size - 1)
    // A move onto its own slot returns early and leaves the state unwritten.
    if (fromIndex == clamped) return
    val items = bar.items.toMutableList()
    // Insertion happens in the shortened list, so moving index 0 to 2 in [a, b, c] gives [b, c,
    // a].
    val moved = items.removeAt(fromIndex)
    items.add(clamped, moved)
    writeDockBars(dockBars, readDockBars(dockBars).map { if (it.id == dockId) it.copy(items = items) else it })
}

internal fun mergeIntoDockFolder(
    density: Density,
    dockBarState: MutableState<List<DockBarData>>,
    widgetState: MutableState<List<WidgetData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedoStack: UndoRedoStack,
    isUndoAvailable: MutableState<Boolean>,
    isRedoAvailable: MutableState<Boolean>,
    dockChildState: MutableState<String?>,
    dockId: String,
    childId: String,
    child: WidgetData,
) {
    // Each of these early returns happens before the undo push, so a missing dock, a missing item
    // or a dropped folder changes nothing.
    val dockBar = dockBarsOf(dockBarState).firstOrNull { it.id == dockId } ?: return
    val targetItem = dockBar.items.firstOrNull { it.id == childId } ?: return
    if (child.type == WidgetType.FOLDER) return
    pushUndoBefore(undoRedoStack, isUndoAvailable, isRedoAvailable, captureLayoutState(widgetState, dockBarState, recycleBinState))
    // The widget's size is reset to its type's default in dp, converted to pixels; 60dp at density
    // 3.0 becomes 180px.
    val (widthDp, heightDp) = WidgetDefaults.sizeDpFor(child.type)
    val cleanChild = child.copy(
        x = 0f,
        y = 0f,
        width = with(density) { widthDp.dp.toPx() },
        height = with(density) { heightDp.dp.toPx() },
    )
    // An existing folder just gains the widget at the end of its children.
    if (targetItem.type == WidgetType.FOLDER) {
        updateDockItem(dockBarState, dockId, childId) { folder ->
            folder.copy(children = folder.children + cleanChild)
        }
        setDockChildId(dockChildState, childId)
        return
    }
    // A non-folder dock item is turned into a folder holding itself and the dropped widget.
    val folder = targetItem.copy(
        type = WidgetType.FOLDER,
        label = targetItem.label ?: "文件夹",
        style = WidgetStyle.defaultFor(WidgetType.FOLDER),
        children = listOf(targetItem, cleanChild),
    )
    updateDockItem(dockBarState, dockId, childId) { folder }
    setDockChildId(dockChildState, childId)
}

/*
 * Implements canvas editing actions that read and replace Compose MutableState lists of widgets
 * and dock bars. Before each change, a snapshot from captureLayoutState covering widgets, dock
 * bars and the recycle bin goes onto the undo stack, and then a new list is written back.
 * requestContextualAdd decides where an add should go by filling one of several target holders, or
 * by showing the add sheet. currentAddTarget later reads those holders in a fixed priority and
 * clears any whose item has disappeared. closeAddSheets resets them all together.
 */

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
