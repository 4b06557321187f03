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
 * Composable function object that wires the launcher's shared state holders into WidgetWorldLayer.
 * It owns none of the state: every MutableState is shared, so writes made by the handlers built
 * here show up wherever else the same holder is read.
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
    private val searchOverlayId: MutableState<String>,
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
    private val hidePickFor: MutableState<Pair<String, String?>?>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    // 传送门状态：返回时恢复的视角 + 当前激活的传送门 id。
    private val portalReturnViewport: MutableState<ViewportState>,
    private val portalActiveId: MutableState<String?>,
    // 快捷方式菜单状态：Dock 快捷方式目标 + 菜单所属项 id。
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>,
    private val settings: LauncherSettings,
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
        // Only top-level, unpinned widgets are drawn here. Widgets with a parentShapeId are drawn
        // through childHost inside their shape. In browse mode, daily widgets that should be
        // hidden are dropped; in edit mode all are kept. Because editMode is checked first,
        // widgetDailyVisible is not called in edit mode. Reading widgets.value makes this
        // composition re-run whenever the list is replaced.
        val liveList = widgets.value.filter {
                    !it.pinned && it.parentShapeId == null &&
                        // 浏览态：daily 组件在应隐藏时跳过（编辑态全显）。
                        (editMode.value || widgetDailyVisible(notifications, it))
                }
        // These are snapshot reads made during composition. Each one subscribes invoke to that
        // state, so any change re-runs the whole block and rebuilds the handlers below. The plain
        // values go to WidgetWorldLayer for drawing, while the handlers keep the MutableState
        // holders so they can write back.
        val isEdit = editMode.value
        val selId = selectedId.value
        val batchIds = batchSelectedIds.value
        val hitIds = marqueeHits.value
        val dropId = dropTargetId.value
        val folderOpenId = openFolderId.value
        val dragIds = draggingIds.value
        // The carried id comes from petController, not from this block's own state. It still
        // triggers recomposition only if carriedWidgetId is a Compose state.
        val carriedId = petController.carriedWidgetId.value
        val enteringIdLocal = enteringId.value
        val showAnim = showAnimIds.value
        // Exiting widgets are passed as their own list, separate from liveList, which is built
        // only from widgets.value.
        val exitList = exitingWidgets.value
        val launchId = launchingId.value
        // Built fresh on every recomposition (not remembered), together with its three handlers.
        // It uses the same editMode and batch-selection snapshot as the top-level layer, so
        // children and their parents agree on edit and selection state within one frame.
        val childHost = ShapeChildHost(
                    isEdit = editMode.value,
                    selectedChildId = selectedChildId.value,
                    batchSelectedIds = batchSelectedIds.value,
                    callbacks = ChildEditHandler(
                        editMode, multiSelectMode, batchSelectedIds, selectedChildId, guides,
                        selectedId, selectedDockItem, selectedBarId, propertyOpen, sys, context,
                        autoHideIds, widgets, dockBars, autoHideAnim, eventEditTrigger,
                        exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId, placement,
                        searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen,
                        drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen,
                        contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress,
                        contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen,
                        showAnimIds
                    ),
                    childMove = ChildMoveHandler(
                        editMode, selectedChildId, selectedId, selectedDockItem, selectedBarId, batchSelectedIds,
                        propertyOpen, sys, context, autoHideIds, widgets, dockBars, autoHideAnim, guides,
                        eventEditTrigger,
                        exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId, placement,
                        searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen,
                        drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen,
                        contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress,
                        contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds
                    ),
                    undoHandler = ChildUndoHandler(
                        widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view,
                        viewport
                    )
        )
        // The offset is looked up when the lambda is called, not captured at composition. A pet
        // moving a widget is therefore read live without this block recomposing. A new lambda
        // instance is created on every recomposition.
        val petOffsetProvider: (String) -> Offset = { widgetId ->
                petController.getOffset(widgetId)
            }
        // Gets the MutableState holders plus autoVis, a plain HashMap that Compose does not
        // observe. Changes to autoVis alone do not trigger recomposition here; settledVis is the
        // observed counterpart.
        val widgetStateProvider = WidgetStateProvider(
                    widgets = widgets,
                    editMode = editMode,
                    autoVis = autoVis,
                    notifications = notifications,
                    settledVis = settledVis
                )
        // Remembered with the state holder itself as the key, so the same reset callback survives
        // recomposition and is rebuilt only if a different holder is passed in. The explicit
        // (String) -> Unit type argument requires ExitingWidgetsReset to be a subtype of that
        // function type.
        val onExitingReset = remember<(String) -> Unit>(exitingWidgets) {
                ExitingWidgetsReset(exitingWidgets)
            }
        // Same keyed-remember pattern as onExitingReset. The callback stays stable as long as
        // launchingId is the same holder object.
        val onLaunchingIdReset = remember(launchingId) {
                LaunchingIdReset(launchingId)
            }
        // Not remembered, so a new handler instance is passed on every recomposition. Its portal
        // fields let an open action save portalReturnViewport and set portalActiveId on the shared
        // state.
        val openWidgetHandler = WidgetOpenHandler(
                    editMode = editMode,
                    multiSelectMode = multiSelectMode,
                    hidePickFor = hidePickFor,
                    widgets = widgets,
                    scope = scope,
                    folderClosing = folderClosing,
                    folderAnimJob = folderAnimJob,
                    folderAnim = folderAnim,
                    viewport = viewport,
                    openFolderId = openFolderId,
                    viewportAnimJob = viewportAnimJob,
                    batchSelectedIds = batchSelectedIds,
                    selectedChildId = selectedChildId,
                    guides = guides,
                    selectedId = selectedId,
                    selectedDockItem = selectedDockItem,
                    selectedBarId = selectedBarId,
                    autoHideIds = autoHideIds,
                    dockBars = dockBars,
                    autoHideAnim = autoHideAnim,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    placement = placement,
                    portalReturnViewport = portalReturnViewport,
                    portalActiveId = portalActiveId,
                    sys = sys,
                    launchingId = launchingId,
                    context = context,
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
                    showAnimIds = showAnimIds
                )
        // Rebuilt on each recomposition like the other unremembered handlers. It is given the
        // drawer, contacts and panel states, so selecting can affect those overlays as well as the
        // selection ids.
        val onSelect = WidgetSelectHandler(
                    editMode = editMode,
                    widgets = widgets,
                    sys = sys,
                    context = context,
                    autoHideIds = autoHideIds,
                    dockBars = dockBars,
                    autoHideAnim = autoHideAnim,
                    guides = guides,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    openFolderId = openFolderId,
                    selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem,
                    placement = placement,
                    searchOverlayId = searchOverlayId,
                    settingsOpen = settingsOpen,
                    recycleOpen = recycleOpen,
                    scope = scope,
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
                    viewport = viewport,
                    viewportAnimJob = viewportAnimJob,
                    repoOpen = repoOpen,
                    volumePanelOpen = volumePanelOpen,
                    showAnimIds = showAnimIds
                )
        // This is the only handler given dockShortcutTarget and shortcutMenuId, so shortcut-menu
        // state is set through the context-menu path.
        val contextHandler = WidgetContextHandler(
                    editMode = editMode,
                    selectedChildId = selectedChildId,
                    selectedDockItem = selectedDockItem,
                    selectedBarId = selectedBarId,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    propertyOpen = propertyOpen,
                    widgets = widgets,
                    sys = sys,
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
                    scope = scope,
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
                    viewport = viewport,
                    viewportAnimJob = viewportAnimJob,
                    repoOpen = repoOpen,
                    volumePanelOpen = volumePanelOpen,
                    showAnimIds = showAnimIds,
                    shortcutTarget = dockShortcutTarget,
                    shortcutMenuId = shortcutMenuId,
                )
        // Gets undoRedo together with canUndo and canRedo, so the flags are available for updating
        // alongside the stack, along with the selection and dragging states.
        val deleteHandler = WidgetDeleteHandler(
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                    batchSelectedIds = batchSelectedIds,
                    draggingIds = draggingIds,
                    multiSelectMode = multiSelectMode,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    propertyOpen = propertyOpen
                )
        // Needs density, viewport and settings in addition to widget state, since drag positions
        // are in screen pixels while widgets live in viewport space.
        val dragHandler = WidgetDragHandler(
                    draggingIds = draggingIds,
                    density = density,
                    viewport = viewport,
                    settings = settings,
                    widgets = widgets,
                    dockBars = dockBars,
                    guides = guides,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    openFolderId = openFolderId,
                    editMode = editMode,
                    selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem,
                    placement = placement
                )
        // Gets dropTargetId and draggingIds together with the same geometry inputs as dragHandler
        // (density, viewport, settings).
        val dropHandler = WidgetDropHandler(
                    draggingIds = draggingIds,
                    dropTargetId = dropTargetId,
                    widgets = widgets,
                    dockBars = dockBars,
                    guides = guides,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    openFolderId = openFolderId,
                    editMode = editMode,
                    selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem,
                    placement = placement,
                    density = density,
                    viewport = viewport,
                    settings = settings
                )
        // Given resizingId, widgets, dockBars, recycleBin and the undo stack with its canUndo and
        // canRedo flags. The resizing id itself is cleared separately through resetResizingId
        // (onResizingIdChange).
        val onResizeEnd = WidgetResizeHandler(
                    resizingId = resizingId,
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo
                )
        // Keys are the state holder objects, not their values. Value changes do not rebuild the
        // updater, because it reads the holders when called. It is rebuilt only when a holder is
        // swapped or density changes, for example after a display density change.
        val onSelectedRectUpdate = remember(
                    widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId,
                    eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir,
                    widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
                    editMode, selectedBarId, selectedDockItem, placement, density
                ) {
                WidgetRectUpdater(
                    density = density,
                    widgets = widgets,
                    dockBars = dockBars,
                    guides = guides,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen,
                    exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin,
                    widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW,
                    widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId,
                    dropTargetId = dropTargetId,
                    openFolderId = openFolderId,
                    editMode = editMode,
                    selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem,
                    placement = placement
                )
            }
        // Kept stable across recompositions, like the other remembered reset callbacks, for as
        // long as resizingId is the same holder.
        val resetResizingId = remember(resizingId) {
                ResizingIdReset(resizingId)
            }
        // viewport is passed as the MutableState holder, unlike the other fields, which are passed
        // as values read above. This lets the layer track viewport changes without this block
        // re-reading it. modifier is left empty, so any sizing comes from WidgetWorldLayer itself.
        WidgetWorldLayer(
                    viewport = viewport,
                    widgets = liveList,
                    isEdit = isEdit,
                    selId = selId,
                    modifier = Modifier,
                    selectedIds = batchIds,
                    marqueeHits = hitIds,
                    dropTargetId = dropId,
                    openFolderId = folderOpenId,
                    carriedWidgetId = carriedId,
                    dragIds = dragIds,
                    petOffsetProvider = petOffsetProvider,
                    enteringId = enteringIdLocal,
                    showAnimIds = showAnim,
                    exitingWidgets = exitList,
                    launchingId = launchId,
                    ringState = ringState,
                    widgetsAll = widgetStateProvider,
                    childHost = childHost,
                    onExitingReset = onExitingReset,
                    onLaunchingIdReset = onLaunchingIdReset,
                    onOpenWidget = openWidgetHandler,
                    onSelect = onSelect,
                    onContextMenu = contextHandler,
                    onDelete = deleteHandler,
                    onDrag = dragHandler,
                    onDragEndWidget = dropHandler,
                    onResizeEnd = onResizeEnd,
                    onSelectedRectUpdate = onSelectedRectUpdate,
                    onResizingIdChange = resetResizingId
                )
        }
    }
