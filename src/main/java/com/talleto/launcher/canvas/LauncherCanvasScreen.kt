/*
 * Holds top-level helpers for the launcher canvas, each working on Compose state holders passed in
 * by the caller. Undo and redo capture the current layout, ask the stack for a snapshot, apply it,
 * then refresh the undo and redo flags. Viewport moves run as a single cancellable job that keeps
 * the window refresh rate locked while it runs. Widget updates rewrite the widget list in place of
 * the old one, and the recycle bin is saved off the main thread. The visibility predicates decide
 * what is shown from the notification snapshot, the group toggles and the taskbar's running-app
 * state.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.widgetToggleOp
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.RunningAppsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ── Undo / Redo ──────────────────────────────────────────────────────────────

internal fun undoLayout(
    undoRedoStack: UndoRedoStack,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    launcherData: MutableState<List<WidgetData>>,
    repositionId: MutableState<String>,
    noteAutoExpand: MutableState<String>,
    context: Context,
    dragId: MutableState<String>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String>,
    resizeId: MutableState<String>,
    pendingId: MutableState<String>,
    coldResumeId: MutableState<String>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>
) {
    // The current layout is captured and handed to the stack before undoing; a null result means
    // nothing to undo, and the function returns without touching any state.
    val snapshot = undoRedoStack.undo(captureLayoutState(widgets, dockBars, recycleBin)) ?: return
    applyLayoutSnapshot(
        scope, widgets, dockBars, recycleBin, launcherData, repositionId, noteAutoExpand,
        context, dragId, contentVisible, contentKey, resizeId, pendingId, coldResumeId,
        closingIds, deletingId, zoomAnim, pendingSnapshot, snapshot
    )
    // Runs after the snapshot is applied, so canUndo and canRedo match the stack's new depth.
    refreshUndoStates(undoRedoStack, canUndo, canRedo)
}

internal fun redoLayout(
    undoRedoStack: UndoRedoStack,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    launcherData: MutableState<List<WidgetData>>,
    repositionId: MutableState<String>,
    noteAutoExpand: MutableState<String>,
    context: Context,
    dragId: MutableState<String>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String>,
    resizeId: MutableState<String>,
    pendingId: MutableState<String>,
    coldResumeId: MutableState<String>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>
) {
    // Mirrors undoLayout, with the stack's redo side supplying the snapshot.
    val snapshot = undoRedoStack.redo(captureLayoutState(widgets, dockBars, recycleBin)) ?: return
    applyLayoutSnapshot(
        scope, widgets, dockBars, recycleBin, launcherData, repositionId, noteAutoExpand,
        context, dragId, contentVisible, contentKey, resizeId, pendingId, coldResumeId,
        closingIds, deletingId, zoomAnim, pendingSnapshot, snapshot
    )
    refreshUndoStates(undoRedoStack, canUndo, canRedo)
}

// ── Viewport helpers ──

private fun animateViewport(
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>,
    block: suspend CoroutineScope.() -> Unit
) {
    // Cancelling the previous job first means only one animation drives the viewport at a time; a
    // new gesture interrupts the old one.
    viewportJob(viewportAnim)?.cancel()
    // The lock is released in the finally block below, whether the animation finishes normally or
    // is cancelled by the next call.
    ops.setWindowRefreshRateLocked(true)
    setViewportJob(viewportAnim, scope.launch {
        try {
            block()
        } finally {
            ops.setWindowRefreshRateLocked(false)
        }
    })
}

internal fun goHome(
    viewport: MutableState<ViewportState>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>
) {
    // The viewport is read once at call time, so the animation starts from where the view was when
    // goHome was invoked.
    val vp = viewport.value
    // The move lasts 650 ms with emphasizedEasing, and the same spec is used for every value
    // goHomeStep animates.
    val spec = tween<Float>(650, easing = emphasizedEasing)
    animateViewport(ops, scope, viewportAnim) {
        // coroutineScope suspends until every child launched inside the step completes, so the
        // refresh-rate lock lasts for the whole animation.
        coroutineScope {
            goHomeStep(vp, spec, viewport)
        }
    }
}

internal fun flingViewport(
    viewport: MutableState<ViewportState>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>,
    velocity: Offset
) {
    val vp = viewport.value
    // Computed once from the scale at the start of the fling; for example, a scale of 2 gives 0.5.
    val invScale = 1f / vp.scale
    animateViewport(ops, scope, viewportAnim) {
        coroutineScope {
            flingStep(vp, velocity, invScale, viewport)
        }
    }
}

// ── Widget updater ──

/** Apply an update function to the widget matching [id]. */
internal fun updateWidget(
    widgetsHolder: MutableState<List<WidgetData>>,
    view: View,
    viewportHolder: MutableState<ViewportState>,
    id: String,
    update: (WidgetData) -> WidgetData
) {
    // Only the widget whose id matches is rebuilt. If no id matches, a copy of the unchanged list
    // is still written back.
    setWidgets(widgetsHolder, widgetsOf(widgetsHolder).map { widget ->
        if (widget.id != id) return@map widget
        val updated = update(widget)
        // When pinning via settings, also sync screenX/Y to current viewport position
        if (updated.pinned && !widget.pinned && view.width > 0 && view.height > 0) {
            val vp = viewportHolder.value
            val center = Offset(view.width / 2f, view.height / 2f)
            // The world position is projected around the view centre, then divided by the view
            // size to get a fraction. For example, sp.x = 540 on a 1080-wide view gives 0.5, and a
            // point off the left edge clamps to 0.
            val sp = worldToScreen(vp, Offset(updated.x, updated.y), center)
            updated.copy(
                screenX = (sp.x / view.width).coerceIn(0f, 1f),
                screenY = (sp.y / view.height).coerceIn(0f, 1f)
            )
        } else updated
    })
}

internal fun persistRecycleBin(scope: CoroutineScope, context: Context, entries: List<RecycleBinEntry>) {
    // Fire-and-forget save on the IO dispatcher; the caller does not wait for it, and the list is
    // written as it was passed.
    scope.launch(Dispatchers.IO) { LayoutRepository.saveRecycleBin(context, entries) }
}

// ══════════════════════════════════════════════════════════════════════════════
// Visibility predicates
// ══════════════════════════════════════════════════════════════════════════════

internal fun widgetDailyVisible(
    msgSnapshot: Map<String, List<NotifyMessage>>,
    widget: WidgetData
): Boolean = !widget.hidden
    && (widget.type != WidgetType.MESSAGE_ANCHOR || !widget.defHidden || msgSnapshot.isNotEmpty())
    && (widget.type != WidgetType.TEXT || !widget.defHidden
        || (widget.showOnState
            && !widget.notifyPkg.isNullOrBlank()
            && msgSnapshot[widget.notifyPkg].orEmpty().isNotEmpty()))
    && (widget.type != WidgetType.TASKBAR
        || RunningAppsProvider.state.hasContent(widget.taskbarWindowMin))

private fun layoutSizeOf(state: MutableState<IntSize>): IntSize = state.value

internal fun setLayoutSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/**
 * Null means no group override is held in state.
 */
private fun visibilityGroupsOf(state: MutableState<Map<String, Boolean>?>): Map<String, Boolean>? = state.value

internal fun childDailyVisible(
    visibilityGroups: HashMap<String, Boolean>,
    msgSnapshot: Map<String, List<NotifyMessage>>,
    visibilityGroupsState: MutableState<Map<String, Boolean>?>,
    widget: WidgetData
): Boolean {
    // Message anchors ignore the group toggles; only their own notification state counts.
    if (widget.type == WidgetType.MESSAGE_ANCHOR) return childVisibleIn(msgSnapshot, widget, emptyMap())
    // A non-null map held in state takes precedence; otherwise the HashMap is copied, keeping only
    // entries equal to true.
    val groups = visibilityGroupsOf(visibilityGroupsState) ?: visibilityGroups.mapValues { it.value == true }
    return childVisibleIn(msgSnapshot, widget, groups)
}

private fun childVisibleIn(
    msgSnapshot: Map<String, List<NotifyMessage>>,
    widget: WidgetData,
    groups: Map<String, Boolean>
): Boolean =
    !widget.hidden && when {
        // A default-hidden anchor appears as soon as any package has messages in the snapshot.
        widget.type == WidgetType.MESSAGE_ANCHOR -> !widget.defHidden || msgSnapshot.isNotEmpty()
        // Widgets that are not default-hidden are always shown, unless hidden is set.
        !widget.defHidden -> true
        // A default-hidden text widget tied to a package shows only if showOnState is set and that
        // package has messages. Other default-hidden widgets also need a toggle op and a true
        // group entry under their own id; a missing entry keeps them hidden.
        widget.type == WidgetType.TEXT && !widget.notifyPkg.isNullOrBlank() ->
            widget.showOnState && msgSnapshot[widget.notifyPkg].orEmpty().isNotEmpty()
        else -> widget.showOnState && widgetToggleOp(widget) != null && groups[widget.id] == true
    }

// ══════════════════════════════════════════════════════════════════════════════
// The home screen
// ══════════════════════════════════════════════════════════════════════════════

/**
 * The home screen: the infinite canvas and every layer on it, in one Box from bottom to top. The
 * Activity hands in the settings, the wallpapers, the skins and the actions that write settings;
 * everything else is remembered here once and handed to the layers by name.
 */
@Composable
fun LauncherCanvasScreen(
    settings: LauncherSettings,
    actions: LauncherActions,
    savedViewport: ViewportState?,
    recentApps: List<String>,
    notificationAuthorized: Boolean,
    overlayAuthorized: Boolean,
    a11yEnabled: Boolean,
    isDefaultHome: Boolean,
    customWallpaper: ImageBitmap?,
    builtinWallpaper: ImageBitmap?,
    skinWallpaper: ImageBitmap?,
    systemWallpaper: ImageBitmap?,
    wallpaperPrimaryColor: Int?,
    skins: List<SkinInfo>,
    skinPreviews: Map<String, ImageBitmap>,
    xiaozhiBind: XiaozhiBindUi,
    xiaozhiGuide: XiaozhiGuideUi?,
    xiaozhiNames: XiaozhiNamesUi?,
    oneTapAsk: Int,
    launchImagePicker: ((String) -> Unit) -> Unit,
    launchContactPicker: ((PlacementPayload) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val currentSettings = rememberUpdatedState(settings)
    val notifications by NotificationHub.messages.collectAsState()

    // ── Layout, recycle bin and lists ──
    val widgets = remember { mutableStateOf<List<WidgetData>>(emptyList()) }
    val dockBars = remember { mutableStateOf<List<DockBarData>>(emptyList()) }
    val recycleBin = remember { mutableStateOf<List<RecycleBinEntry>>(emptyList()) }
    val exitingWidgets = remember { mutableStateOf<List<WidgetData>>(emptyList()) }
    val apps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val iconPacks = remember { mutableStateOf<List<IconPackInfo>>(emptyList()) }
    val contacts = remember { mutableStateOf<List<ContactInfo>>(emptyList()) }
    val layoutLoaded = remember { mutableStateOf(false) }
    val undoRedo = remember { UndoRedoStack() }
    val canUndo = remember { mutableStateOf(false) }
    val canRedo = remember { mutableStateOf(false) }
    val propertySessionSnapshot = remember { mutableStateOf<LayoutSnapshot?>(null) }

    // ── Viewport ──
    val viewport = remember { mutableStateOf(ViewportState()) }
    val viewportRestored = remember { mutableStateOf(false) }
    val viewportAnimJob = remember { mutableStateOf<Job?>(null) }
    val windowSizePx = remember { mutableStateOf(IntSize.Zero) }

    // ── Edit mode, selection, marquee, guides ──
    val editMode = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val selectedDockItem = remember { mutableStateOf<String?>(null) }
    val selectedChildId = remember { mutableStateOf<String?>(null) }
    val selectedBarId = remember { mutableStateOf<String?>(null) }
    val batchSelectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val multiSelectMode = remember { mutableStateOf(false) }
    val marquee = remember { mutableStateOf<MarqueeRect?>(null) }
    val marqueeHits = remember { mutableStateOf<Set<String>>(emptySet()) }
    val guides = remember { mutableStateOf<List<AlignGuide>>(emptyList()) }
    val dropTargetId = remember { mutableStateOf<String?>(null) }
    val enteringId = remember { mutableStateOf<String?>(null) }
    val eventEditTrigger = remember { mutableStateOf<String?>(null) }
    val propertyOpen = remember { mutableStateOf(false) }
    val barPropertyId = remember { mutableStateOf<String?>(null) }
    val resizingId = remember { mutableStateOf<String?>(null) }
    val draggingIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pasteSourceId = remember { mutableStateOf<String?>(null) }
    val alignMenuOpen = remember { mutableStateOf(false) }
    val dockLayoutActive = remember { mutableStateOf(false) }
    val hidePickFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val autoHideIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val autoHideAnim = remember { mutableStateOf(false) }
    val showAnimIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val settledVis = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val launchingId = remember { mutableStateOf<String?>(null) }
    val editMenuStepDp = remember { mutableStateOf(1f) }

    // ── Two-finger pinch on a widget or a dock bar in edit mode ──
    val widgetPinchLive = remember { mutableStateOf(false) }
    val widgetTwoFingerMode = remember { mutableStateOf(0) }
    val widgetPinchDir = remember { mutableStateOf(0) }
    val widgetTwoFingerPanDist = remember { mutableStateOf(0f) }
    val widgetPinchBaseW = remember { mutableStateOf(0f) }
    val widgetPinchBaseH = remember { mutableStateOf(0f) }
    val widgetPinchUndoPushed = remember { mutableStateOf(false) }
    val barPinchLive = remember { mutableStateOf(false) }
    val barPinchId = remember { mutableStateOf<String?>(null) }
    val barPinchDir = remember { mutableStateOf(0) }
    val barTwoFingerMode = remember { mutableStateOf(0) }
    val barTwoFingerPanDist = remember { mutableStateOf(0f) }
    val barPinchBaseW = remember { mutableStateOf(0f) }
    val barPinchBaseH = remember { mutableStateOf(0f) }
    val barPinchBaseX = remember { mutableStateOf(0f) }
    val barPinchBaseY = remember { mutableStateOf(0f) }

    // ── Folders and portals ──
    val openFolderId = remember { mutableStateOf<String?>(null) }
    val folderClosing = remember { mutableStateOf(false) }
    val folderAnimJob = remember { mutableStateOf<Job?>(null) }
    val folderAnim = remember { Animatable(0f) }
    val dockFolderOpenId = remember { mutableStateOf<String?>(null) }
    val folderAddTargetId = remember { mutableStateOf<String?>(null) }
    val dockFolderAddFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val shapeChildPickerFor = remember { mutableStateOf<String?>(null) }
    val portalActiveId = remember { mutableStateOf<String?>(null) }
    val portalPickForId = remember { mutableStateOf<String?>(null) }
    val portalReturnViewport = remember { mutableStateOf<ViewportState?>(null) }

    // ── Adding and placing ──
    val placement = remember { mutableStateOf<PlacementPayload?>(null) }
    val repoOpen = remember { mutableStateOf(false) }
    val dockPickerBarId = remember { mutableStateOf<String?>(null) }
    val pendingAppAdd = remember { mutableStateOf<AppAddRequest?>(null) }
    val lastAddTarget = remember { mutableStateOf<AddTarget?>(null) }
    val pendingAppWidgetTarget = remember { mutableStateOf<AddTarget?>(null) }
    val pendingAppWidgetBind = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    val permissionHint = remember { mutableStateOf<ComponentPermissionHint?>(null) }

    // ── Menus, search, drawer, contacts, recycle bin, volume ──
    val shortcutMenuId = remember { mutableStateOf<String?>(null) }
    val dockShortcutTarget = remember { mutableStateOf<WidgetData?>(null) }
    val taskbarIconMenu = remember { mutableStateOf<TaskbarIconMenuTarget?>(null) }
    val searchOverlayId = remember { mutableStateOf<String?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }
    val drawerSettled = remember { mutableStateOf(false) }
    val drawerProgress = remember { Animatable(0f) }
    val contactsOpen = remember { mutableStateOf(false) }
    val contactsSettled = remember { mutableStateOf(false) }
    val contactsPanelEnabled = remember { mutableStateOf(false) }
    val contactsAuthorized = remember { mutableStateOf(false) }
    val contactsProgress = remember { Animatable(0f) }
    val recycleOpen = remember { mutableStateOf(false) }
    val volumePanelOpen = remember { mutableStateOf(false) }

    // ── Settings sheet, first-run guide, voice ──
    val settingsOpen = remember { mutableStateOf(false) }
    val gestureEditSlot = remember { mutableStateOf<String?>(null) }
    val guideSheetPage = remember { mutableStateOf(0) }
    val exportSkinFallbackName = remember { mutableStateOf<String?>(null) }
    val guideStep = remember { mutableStateOf(0) }
    val guideTargets = remember { mutableStateMapOf<Int, Rect>() }
    val guideDoneAt = remember { mutableStateOf(0L) }
    val voiceSheetOpen = remember { mutableStateOf(false) }
    val voiceInboxOpen = remember { mutableStateOf(false) }

    // ── Gestures, pet, device toggles ──
    val ringState = remember { LongPressRingState() }
    val petController = remember { PetController() }
    val gridAlpha = remember { Animatable(0f) }

    // ── Launchers ──
    val contactsPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        contactsAuthorized.value = granted
        if (granted) loadContactsAsync(scope, context, contacts, contactsPanelEnabled) else contactsPanelEnabled.value = false
    }
    val appWidgetBindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    val permissionHintLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), PermissionHintCallback)
    val exportSkinLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { }
    val phoneStateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), PhoneStateCallback)
    val bluetoothConnectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), bluetoothConnectCallback)
    val sys = remember { SystemOps(context, scope, phoneStateLauncher, bluetoothConnectLauncher) }

    // ── Load, restore and autosave ──
    LaunchedEffect(Unit) {
        val layout = withContext(Dispatchers.IO) { loadCanvasLayout(context) }
        setWidgets(widgets, layout.widgets)
        setDockBars(dockBars, layout.dockBars)
        recycleBin.value = withContext(Dispatchers.IO) { loadRecycleBin(context) }
        layoutLoaded.value = true
        iconPacks.value = withContext(Dispatchers.IO) { IconPackLister(context)(this) }
        loadAndPreloadApps(context, apps)
    }
    DisposableEffect(Unit) {
        val receiver = PackageChangeReceiver(scope, context.applicationContext, apps)
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        })
        PackageReceiverDisposable(context, receiver)
    }
    // The stored viewport is taken once, when it first arrives; saving starts only after that.
    LaunchedEffect(savedViewport) {
        if (!viewportRestored.value && savedViewport != null) {
            viewport.value = savedViewport
            viewportRestored.value = true
        }
    }
    LaunchedEffect(Unit) {
        snapshotFlow { viewport.value }.collectLatest(ViewportSaver(viewportRestored, context))
    }
    LaunchedEffect(Unit) {
        snapshotFlow { widgets.value to dockBars.value }.collectLatest(LayoutLoadedSaver(layoutLoaded, context))
    }
    // Grid lines show in edit mode; the dots of the show-grid setting fade in as they fade out.
    LaunchedEffect(editMode.value) {
        gridAlpha.animateTo(if (editMode.value) 1f else 0f, tween(220))
    }
    val homeIdle = !editMode.value && !settingsOpen.value && !drawerOpen.value && !contactsOpen.value &&
        !recycleOpen.value && placement.value == null && openFolderId.value == null
    LaunchedEffect(homeIdle, block = HomeIdleUpdater(homeIdle))

    // Canvas input is live while no full-screen sheet covers it.
    val inputActive = !settingsOpen.value && !drawerOpen.value && !contactsOpen.value && !recycleOpen.value &&
        placement.value == null
    val topEdgeHeightPx = with(density) { 32.dp.toPx() }

    BackHandler {
        dispatchBack(
            recycleOpen, volumePanelOpen, settingsOpen, gestureEditSlot, searchOverlayId, dockShortcutTarget,
            shortcutMenuId, taskbarIconMenu, portalPickForId, portalActiveId, viewport, portalReturnViewport, sys,
            scope, viewportAnimJob, openFolderId, folderClosing, folderAnimJob, folderAnim, eventEditTrigger,
            dockPickerBarId, dockFolderOpenId, dockFolderAddFor, barPropertyId, shapeChildPickerFor,
            folderAddTargetId, pasteSourceId, placement, propertyOpen, repoOpen, contactsOpen, contactsProgress,
            contactsSettled, drawerOpen, drawerProgress, drawerSettled, editMode, selectedId, selectedDockItem,
            selectedChildId, selectedBarId, batchSelectedIds, multiSelectMode, hidePickFor, alignMenuOpen, marquee,
            marqueeHits, dropTargetId, guides, resizingId, dockLayoutActive,
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(inputActive) {
                canvasPointerInput(
                    inputActive, topEdgeHeightPx, viewportAnimJob, density, viewport, editMode, openFolderId,
                    selectedId, selectedBarId, widgetPinchLive, widgetTwoFingerMode, widgetPinchDir,
                    widgetTwoFingerPanDist, widgets, widgetPinchBaseW, widgetPinchBaseH, widgetPinchUndoPushed,
                    dockBars, recycleBin, undoRedo, canUndo, canRedo, guides, batchSelectedIds, selectedChildId,
                    eventEditTrigger, propertyOpen, exitingWidgets, enteringId, dropTargetId, selectedDockItem,
                    placement, barPinchLive, barPinchId, barPinchDir, barTwoFingerMode, barTwoFingerPanDist,
                    barPinchBaseW, barPinchBaseH, barPinchBaseX, barPinchBaseY, view, sys, scope, marquee, context,
                    currentSettings, settingsOpen, recycleOpen, drawerOpen, drawerProgress, drawerSettled,
                    contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                    contactsProgress, contactsSettled, repoOpen, volumePanelOpen,
                )
            }
    ) {
        // Wallpaper (system, built-in, skin or custom), window size, status-bar colour.
        LauncherCanvasScreenWallpaperLayers(
            settings, customWallpaper, builtinWallpaper, skinWallpaper, systemWallpaper, windowSizePx,
            shortcutMenuId, dockShortcutTarget, widgets, view, dockBars, density, wallpaperPrimaryColor, viewport,
        )(this)
        // Grid: long-press and marquee, tap and double-tap on empty canvas, grid lines and dots.
        CanvasGridLayer(
            inputActive, settings, viewport, petController, ringState, view, widgets, editMode, marquee,
            marqueeHits, batchSelectedIds, selectedId, selectedDockItem, propertyOpen, sys, openFolderId, scope,
            folderClosing, folderAnimJob, folderAnim, notifications, autoHideIds, dockBars, autoHideAnim, guides,
            selectedChildId, eventEditTrigger, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
            widgetPinchBaseH, enteringId, dropTargetId, selectedBarId, placement, viewportAnimJob, customWallpaper,
            builtinWallpaper, skinWallpaper, systemWallpaper, with(density) { 24.dp.toPx() }, gridAlpha,
            with(density) { 2.dp.toPx() }, with(density) { 2.dp.toPx() },
        )(this)
        // Pet under the widgets: PetUnderLayer (pet/, the desktop-pet issue).
        // Widget world: WidgetWorldLayerBlock (widget/, the widgets issue).
        // Dock bars on the canvas: DockBarLayerContent (dock/, the dock issue).
        // Pinned widgets: PinnedWidgetLayerContent (dock/ and widget/).
        // Folders: FolderBubbleLayers (the adding-and-organizing issue).
        // Pet over the widgets: PetOverLayers (pet/).
        // Volume panel, alignment guides, marquee, long-press ring.
        with(DecorOverlays(volumePanelOpen, viewport, ringState, guides, marquee)) { Content() }
        // Portals: PortalOverlaysContent (the adding-and-organizing issue).
        // Edit toolbar, selection menu, align menu, hide-pick bar, property panel: EditModeToolbarContent,
        // SelectionEditMenuLambda, AlignMenuPanel, HidePickBar, PropertyPanelArea (the editing issue).
        // Add menu: UnifiedAddMenuContent (the adding-and-organizing issue).
        // Placement and menus: PlacementAndMenusContent (the adding-and-organizing issue).
        // Search and cell menus: SearchAndCellMenus (the finding-and-launching issue).
        // Drawer and contacts: DrawerAndContactsContent (the finding-and-launching issue).
        // Recycle bin: RecycleBinOverlay (the finding-and-launching issue).
        // Settings sheet: SettingsPanelBlock (the settings issue).
        // Xiaozhi and misc sheets: XiaozhiAndMiscSheets, MiscSheetsContent (the voice and settings issues).
        // First-run guide and one-tap ask: GuideAndOneTapAskContent (the settings issue).
    }
}
