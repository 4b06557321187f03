/*
 * Renders the floating layer of pinned canvas widgets by filtering the shared widget list on each
 * composition and passing the result to PinnedWidgetsLayer. The class is itself a composable
 * function value that holds references to state holders, animations and services created
 * elsewhere, and it reads them only inside invoke. Value snapshots such as editMode.value and
 * selectedId.value go to the layer for drawing. The tap, long-press, move and hit-test handlers
 * get the MutableState holders themselves, so they read current values when an event fires and
 * write their changes back into the same shared state. Those writes recompose this layer and every
 * other reader of that state.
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
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.PinnedWidgetsLayer
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.ShapeChildHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 浮层控件层内容：筛选置顶且不在形状容器内的控件（编辑态全部显示，否则按每日可见规则），
 * 交给 [PinnedWidgetsLayer] 绘制。
 */
@Suppress("FunctionName")
internal class PinnedWidgetLayerContent(
    private val ringState: LongPressRingState,
    private val launchingId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedChildId: MutableState<String?>,
    private val guides: MutableState<List<AlignGuide>>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val portalActiveId: MutableState<String?>,
    private val sys: SystemOps,
    private val scope: CoroutineScope,
    private val viewportAnimJob: MutableState<Job?>,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val searchOverlayId: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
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
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
    private val draggingIds: MutableState<Set<String>>,
    private val density: Density,
    private val settings: com.talleto.launcher.data.LauncherSettings,
    private val autoVis: HashMap<String, Boolean>,
    private val settledVis: MutableState<Map<String, Boolean>>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>,
) : @Composable () -> Unit {
    // Because invoke is composable, each .value read below subscribes this layer to that state, so
    // a write to widgets, editMode, selectedId, launchingId or batchSelectedIds reruns the whole
    // body. notifications is a plain Map captured at construction, so the visibility check uses
    // whatever that map holds when invoke runs. The handler objects passed below are not
    // remembered, so a new instance of each is built on every recomposition.
    @Composable override fun invoke() {
        // Keeps only pinned widgets whose parentShapeId is null, in their original list order.
        // Widgets inside a shape are reached through shapeChildrenProvider and childHost instead.
        // In edit mode, || short-circuits, so widgetDailyVisible is not called and hidden widgets
        // stay on screen where they can be edited. For example, a pinned widget with parentShapeId
        // null is kept when editMode is true. When editMode is false, it is kept only if
        // widgetDailyVisible returns true. A pinned widget with parentShapeId "s1" is always
        // dropped here.
        val floating = widgets.value.filter { w ->
            w.pinned && w.parentShapeId == null &&
                ((editMode.value) ||
                    widgetDailyVisible(notifications, w))
        }
        // remember is keyed on the holder objects, not on their values, so these lambdas keep one
        // identity across recompositions unless a holder is replaced. onLaunchFinished ignores the
        // id it receives and always clears launchingId. ShapeChildHost gets value snapshots of
        // editMode, selectedChildId and batchSelectedIds taken at this composition. Its tap,
        // long-press and move handlers get the holders, like the top-level handlers do. Both move
        // handlers share undoRedo with canUndo and canRedo, so moves of top-level widgets and
        // moves of shape children land on one undo history.
        PinnedWidgetsLayer(
            widgets = floating,
            editMode = editMode.value,
            selectedItemId = selectedId.value,
            ringState = ringState,
            launchingItemId = launchingId.value,
            onLaunchFinished = remember(launchingId) {
                { _: String -> launchingId.value = null }
            },
            modifier = Modifier,
            batchSelectedIds = batchSelectedIds.value,
            onItemTap = WidgetTapHandler(
                editMode, multiSelectMode, batchSelectedIds, selectedId,
                selectedDockItem, selectedChildId, selectedBarId, propertyOpen,
                viewport, portalReturnViewport, portalActiveId, sys, scope, viewportAnimJob,
                launchingId, widgets, context,
                autoHideIds, dockBars, autoHideAnim, guides, eventEditTrigger,
                exitingWidgets, recycleBin, widgetPinchDir,
                widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
                placement, searchOverlayId, settingsOpen, recycleOpen,
                drawerOpen, drawerProgress, drawerSettled,
                contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                contactsAuthorized, contacts, contactsProgress, contactsSettled,
                repoOpen, volumePanelOpen, showAnimIds, hidePickFor, folderClosing, folderAnimJob, folderAnim,
            ),
            onItemLongPress = WidgetLongPressHandler(
                editMode, selectedDockItem, selectedId,
                selectedChildId, propertyOpen,
                widgets, sys, context, autoHideIds, dockBars, autoHideAnim,
                guides,
                batchSelectedIds, eventEditTrigger, exitingWidgets, recycleBin,
                widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId,
                dropTargetId, openFolderId, selectedBarId,
                placement, searchOverlayId,
                settingsOpen, recycleOpen, scope,
                drawerOpen, drawerProgress, drawerSettled,
                contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                contactsAuthorized, contacts, contactsProgress, contactsSettled,
                viewport, viewportAnimJob,
                repoOpen, volumePanelOpen, showAnimIds, dockShortcutTarget, shortcutMenuId,
            ),
            onItemMove = PinnedWidgetMoveHandler(
                widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view, viewport,
            ),
            worldHitIdAt = PinnedWidgetHitTest(view, viewport, editMode, multiSelectMode, widgets, notifications),
            onWorldItemTap = remember(batchSelectedIds, selectedChildId, guides) {
                { _: String ->
                    batchSelectedIds.value = emptySet()
                    // The tapped id is ignored, and selectedId is left unchanged. A tap on a world
                    // item only drops the batch selection, the selected shape child and the
                    // alignment guides. The panel and dock selections also stay as they were.
                    selectedChildId.value = null
                    // Guides are emptied together with the selections so that AlignGuide entries
                    // built for an earlier selection are not kept after the selection they
                    // belonged to is gone.
                    guides.value = emptyList()
                }
            },
            onWorldItemLongPress = remember(
                selectedChildId, selectedDockItem, selectedBarId,
                batchSelectedIds, selectedId, propertyOpen,
            ) {
                { id: String ->
                    selectedChildId.value = null
                    // A long press switches to single selection of one top-level widget. Every
                    // other kind of selection is cleared first, so that the dock item, bar, shape
                    // child and batch set never stay selected beside the new widget.
                    selectedDockItem.value = null
                    selectedBarId.value = null
                    batchSelectedIds.value = emptySet()
                    // All six writes run in one callback, so the next recomposition sees them
                    // together. For example, with batch {a, b} and dock item "d1" selected, a long
                    // press on "w3" leaves the batch empty, the dock, bar and child selections
                    // null, and selectedId set to "w3".
                    selectedId.value = id
                    // The property panel is opened last, after selectedId already names the
                    // pressed widget. It is set to true even if the panel was already open, which
                    // simply retargets the open panel to the new id.
                    propertyOpen.value = true
                }
            },
            // The world-drag slots (DragStartHandler, PinnedWidgetDragMove, PinnedWidgetSettle) move a
            // pinned shape's child; the hit test above finds only top-level canvas widgets, so no such
            // drag starts and the slots keep their defaults.
            shapeChildrenProvider = PinnedWidgetVisibility(widgets, editMode, autoVis, notifications, settledVis),
            childHost = ShapeChildHost(
                editMode = editMode.value,
                selectedChildId = selectedChildId.value,
                batchSelectedIds = batchSelectedIds.value,
                onTap = PinnedWidgetTapHandler(
                    editMode, multiSelectMode, batchSelectedIds, selectedChildId,
                    selectedId, selectedDockItem, selectedBarId, propertyOpen,
                    sys,
                    context, autoHideIds, widgets, dockBars, autoHideAnim,
                    guides, eventEditTrigger, exitingWidgets, recycleBin,
                    widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                    enteringId, dropTargetId, openFolderId, placement,
                    searchOverlayId, settingsOpen, recycleOpen, scope,
                    drawerOpen, drawerProgress, drawerSettled,
                    contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                    contactsAuthorized, contacts, contactsProgress, contactsSettled,
                    viewport, viewportAnimJob,
                    repoOpen, volumePanelOpen, showAnimIds,
                ),
                onLongPress = PinnedWidgetLongPressHandler(
                    editMode, selectedChildId, selectedId, selectedDockItem, batchSelectedIds, propertyOpen,
                    sys, context,
                    autoHideIds, widgets, dockBars, autoHideAnim, guides,
                    eventEditTrigger, exitingWidgets, recycleBin,
                    widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                    enteringId, dropTargetId, openFolderId, selectedBarId, placement, searchOverlayId,
                    settingsOpen, recycleOpen, scope,
                    drawerOpen, drawerProgress, drawerSettled,
                    contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                    contactsAuthorized, contacts, contactsProgress, contactsSettled,
                    viewport, viewportAnimJob,
                    repoOpen, volumePanelOpen, showAnimIds,
                ),
                onChildMove = MoveChildHandler(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, view, viewport),
            ),
        )
    }
}
