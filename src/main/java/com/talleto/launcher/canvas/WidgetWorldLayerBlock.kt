/*
 * Renders the canvas layer of top-level widgets and wires each widget gesture back into the
 * launcher's shared state. A block object holds the screen's MutableState holders, animations and
 * services. Each time it is invoked as a composable, it filters the widget list, builds handler
 * objects over those same holders and hands the result to WidgetWorldLayer. Gestures write into
 * the holders the block reads, so a tap, drag or resize that changes widgets, selection or edit
 * mode recomposes the block and yields a new filtered list and new handlers. Shape children are
 * left out of that list and reach the layer through ChildWidgetsOf and the ShapeChildHost.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.widget.ShapeChildHost

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The class implements the composable function type () -> Unit, so an instance can go wherever a
 * composable lambda is expected, and its invoke runs in composition. Almost every field is a state
 * holder rather than a value. The handlers built from them therefore read and write the value
 * current when a gesture happens, not the value from the last composition. notifications and
 * autoVis are plain maps, not snapshot state: invoke passes them on, but a change to them alone
 * does not recompose it. density, context and view are used as given.
 */
internal class WidgetWorldLayerBlock(
    private val petController: PetController,
    private val viewport: MutableState<ViewportState>,
    private val ringState: LongPressRingState,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val launchingId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val density: Density,
    private val resizingId: MutableState<String?>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val marqueeHits: MutableState<Set<String>>,
    private val draggingIds: MutableState<Set<String>>,
    private val showAnimIds: MutableState<Set<String>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val searchOverlayId: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsPanelEnabled: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>,
    private val contacts: MutableState<List<ContactInfo>>,
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val viewportAnimJob: MutableState<Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
    private val autoVis: HashMap<String, Boolean>,
    private val settledVis: MutableState<Map<String, Boolean>>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    // 传送门状态：返回时恢复的视角 + 当前激活的传送门 id。
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val portalActiveId: MutableState<String?>,
    // 快捷方式菜单状态：Dock 快捷方式目标 + 菜单所属项 id。
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>,
    private val settings: LauncherSettings,
) : @Composable () -> Unit {
        // The body runs again on each recomposition. Only onExitFinished and onLaunchFinished are
        // wrapped in remember, keyed on their holders. The holder objects stay the same for the
        // life of the block, so those two callbacks keep their identity across recompositions,
        // while every other handler is a new instance each time. The handlers are given the same
        // holder objects, so a value one of them writes, such as selectedId, is what the others
        // read next.
        @Composable
        override fun invoke() {
        // Keeps top-level widgets only. A widget with a parentShapeId is left to
        // shapeChildrenProvider, which is built from the full widgets holder, and a pinned widget
        // is left out of this layer. For example, an unpinned, unparented daily widget that
        // widgetDailyVisible reports as hidden is kept when editMode is true and dropped when it
        // is false. The list feeds only the drawing: onWidgetTap and onWidgetLongPress look the id
        // up in the full widgets.value at gesture time. When no widget has that id, find returns
        // null and no handler runs.
        val liveList = widgets.value.filter {
                    !it.pinned && it.parentShapeId == null &&
                        // 浏览态：daily 组件在应隐藏时跳过（编辑态全显）。
                        (editMode.value || widgetDailyVisible(notifications, it))
                }
        // These are snapshot reads made during composition. Each one subscribes invoke to that
        // state, so any change re-runs the whole block and rebuilds the handlers below.
        val isEdit = editMode.value
        // The tap, double-tap and long-press dispatch of a widget; the same handlers serve the
        // children drawn inside a shape.
        val tapHandler = WidgetTapHandler(
                    editMode = editMode,
                    multiSelectMode = multiSelectMode,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedDockItem = selectedDockItem,
                    selectedChildId = selectedChildId,
                    selectedBarId = selectedBarId,
                    propertyOpen = propertyOpen,
                    viewport = viewport,
                    portalReturnViewport = portalReturnViewport,
                    portalActiveId = portalActiveId,
                    sys = sys,
                    scope = scope,
                    viewportAnimJob = viewportAnimJob,
                    launchingId = launchingId,
                    widgets = widgets,
                    context = context,
                    autoHideIds = autoHideIds,
                    dockBars = dockBars,
                    autoHideAnim = autoHideAnim,
                    guides = guides,
                    eventEditTrigger = eventEditTrigger,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    openFolderId = openFolderId,
                    placement = placement,
                    searchOverlayId = searchOverlayId,
                    settingsOpen = settingsOpen,
                    recycleOpen = recycleOpen,
                    drawerOpen = drawerOpen,
                    drawerProgress = drawerProgress,
                    drawerSettled = drawerSettled,
                    contactsPermLauncher = contactsPermLauncher,
                    contactsOpen = contactsOpen,
                    contactsPanelEnabled = contactsPanelEnabled,
                    contactsAuthorized = contactsAuthorized,
                    contacts = contacts,
                    contactsProgress = contactsProgress,
                    contactsSettled = contactsSettled,
                    repoOpen = repoOpen,
                    volumePanelOpen = volumePanelOpen,
                    showAnimIds = showAnimIds,
                    hidePickFor = hidePickFor,
                    folderClosing = folderClosing,
                    folderAnimJob = folderAnimJob,
                    folderAnim = folderAnim,
                )
        // Arguments are positional, and many share a type, such as several MutableState<String?>
        // and MutableState<Boolean>. Swapping two of them still compiles but sends writes to the
        // wrong state, so keep the order in step with the constructor. Of the handlers built in
        // this block, only this one is given dockShortcutTarget and shortcutMenuId. It is applied
        // through let to the WidgetData found by id, so it receives the widget's data at press
        // time rather than the data from the frame that was drawn.
        val longPressHandler = WidgetLongPressHandler(
                    editMode, selectedDockItem, selectedId, selectedChildId, propertyOpen, widgets, sys,
                    context, autoHideIds, dockBars, autoHideAnim, guides, batchSelectedIds,
                    eventEditTrigger, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                    widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, placement,
                    searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress,
                    drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                    contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport,
                    viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds, dockShortcutTarget, shortcutMenuId
                )
        // Like the long-press handler, it takes positional arguments, where same-typed holders can
        // be swapped without a compile error. Unlike tap and long press, it is passed straight to
        // onWidgetDoubleTap with no lookup in widgets.value in this block. Any resolution of the
        // double-tapped widget therefore happens in the handler or the layer. It is not handed
        // multiSelectMode, the portal holders or the shortcut menu holders.
        val doubleTapHandler = LauncherCanvasScreenDoubleTapAction(
                    editMode, widgets, sys, context, autoHideIds, dockBars, autoHideAnim, guides,
                    batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
                    exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                    enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement,
                    searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress,
                    drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                    contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport,
                    viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds
                )
        // Built fresh on every recomposition (not remembered). It uses the same editMode and
        // batch-selection snapshot as the top-level layer, so children and their parents agree on
        // edit and selection state within one frame. A child's own handlers select it as a child.
        val childHost = ShapeChildHost(
                    editMode = isEdit,
                    selectedChildId = selectedChildId.value,
                    batchSelectedIds = batchSelectedIds.value,
                    onTap = TapHandler(
                        editMode, multiSelectMode, batchSelectedIds, selectedChildId, guides, selectedId,
                        selectedDockItem, selectedBarId, propertyOpen, sys, context, autoHideIds, widgets, dockBars,
                        autoHideAnim, eventEditTrigger, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId, placement, searchOverlayId,
                        settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled,
                        contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                        contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen,
                        showAnimIds,
                    ),
                    onLongPress = LongPressHandler(
                        editMode, selectedChildId, selectedId, selectedDockItem, selectedBarId, batchSelectedIds,
                        propertyOpen, sys, context, autoHideIds, widgets, dockBars, autoHideAnim, guides,
                        eventEditTrigger, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId, placement, searchOverlayId,
                        settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled,
                        contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                        contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen,
                        showAnimIds,
                    ),
                    onChildMove = MoveChildHandler(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view, viewport)
        )
        // viewport is passed as the MutableState holder, so the layer tracks viewport changes
        // without this block re-reading it. The carried widget is drawn by the pet layer, and an
        // expanded folder by its overlay, so neither draws here.
        WidgetWorldLayer(
                    viewport = viewport,
                    widgets = liveList,
                    editMode = isEdit,
                    selectedId = selectedId.value,
                    batchSelectedIds = batchSelectedIds.value,
                    marqueeHits = marqueeHits.value,
                    dropTargetId = dropTargetId.value,
                    hiddenWidgetId = openFolderId.value,
                    hiddenByPetId = petController.carriedWidgetId.value,
                    draggingIds = draggingIds.value,
                    petNudge = WidgetNudgeLookup(petController),
                    enteringId = enteringId.value,
                    enteringExtra = showAnimIds.value,
                    exitingWidgets = exitingWidgets.value,
                    launchingId = launchingId.value,
                    ringState = ringState,
                    shapeChildrenProvider = ChildWidgetsOf(widgets, editMode, autoVis, notifications, settledVis),
                    childHost = childHost,
                    onExitFinished = remember(exitingWidgets) { ExitingWidgetRemover(exitingWidgets) },
                    onLaunchFinished = remember(launchingId) { LaunchingIdClearer(launchingId) },
                    onWidgetTap = { id -> widgets.value.find { it.id == id }?.let(tapHandler) },
                    onWidgetDoubleTap = doubleTapHandler,
                    onWidgetLongPress = { id -> widgets.value.find { it.id == id }?.let(longPressHandler) },
                    // Edit mode: a drag moves the widget (or the batch it is in) with snap and guides,
                    // and a drop settles it or merges it into the app or folder under it; the corner
                    // handles resize it. Each gesture records one undo step when it starts.
                    onWidgetDragStart = WidgetDragStartHandler(
                        widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, batchSelectedIds, draggingIds,
                        multiSelectMode, selectedId, selectedChildId, propertyOpen,
                    ),
                    onWidgetDrag = WidgetDragMoveHandler(
                        draggingIds, density, viewport, settings, widgets, dockBars, guides, batchSelectedIds,
                        selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin,
                        widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
                        editMode, selectedBarId, selectedDockItem, placement,
                    ),
                    onWidgetDragEnd = WidgetDragEndAction(
                        draggingIds, dropTargetId, widgets, dockBars, guides, batchSelectedIds, selectedId,
                        selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir,
                        widgetPinchBaseW, widgetPinchBaseH, enteringId, openFolderId, editMode, selectedBarId,
                        selectedDockItem, placement, density, viewport, settings,
                    ),
                    onWidgetResizeStart = WidgetResizeStartAction(resizingId, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo),
                    onWidgetResize = WidgetResizeAction(
                        density, widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId,
                        eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId,
                        selectedDockItem, placement,
                    ),
                    onWidgetResizeEnd = WidgetResizeEndAction(resizingId),
                )
        }
    }
