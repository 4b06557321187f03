/*
 * Draws the launcher's dock bars and connects every dock gesture to a handler object that is built
 * from state holders shared with the rest of the canvas. The instance is built once with those
 * holders and then called as a composable function. On each call it reads the current bar list,
 * hides items that fail the daily visibility check outside edit mode, and hands the result to
 * DockBarLayer. Gestures reported by DockBarLayer reach handlers that get the holders themselves,
 * not snapshots of their values. As a result, a write made through one holder is seen by the other
 * handlers and by the next recomposition.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.DockBarLayer
import com.talleto.launcher.notify.NotifyMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Most fields are Compose MutableState holders owned by the caller, and this class only passes
 * them on. It never creates, resets or disposes them, so whoever builds the instance decides how
 * long that state lives. The notifications map is a plain Map, not a state holder. Changes to it
 * only take effect when a new instance is built with a new map; mutating the old map in place does
 * not start a recomposition. The two Animatable fields, for the drawer and the contacts panel, and
 * the coroutine scope are passed only to the tap and long-press handlers, which is where any
 * animation on them would be started.
 */
internal class DockBarLayerContent(
    private val ringState: LongPressRingState,
    private val launchingId: MutableState<String?>,
    private val dockLayoutActive: MutableState<Boolean>,
    private val barPropertyId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val multiSelectMode: MutableState<Boolean>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val dockFolderOpenId: MutableState<String?>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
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
    private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>,
    private val shortcutMenuId: MutableState<String?>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) {
    // The operator modifier lets the instance be called like a function, and @Composable means
    // that call must come from inside a composition. Only the values read directly here subscribe
    // this scope to recomposition: editMode, dockBars, selectedDockItem, selectedBarId,
    // batchSelectedIds, launchingId, multiSelectMode and hidePickFor. The remaining holders are
    // only forwarded to handlers, so a change to one of them does not recompose this function
    // through this code. On each recomposition the filtered list and every handler that is not
    // remembered are created again, while remembered handlers stay as long as their key holders
    // are the same objects.
    @Composable
    operator fun invoke() {
            // Outside edit mode, dock items hidden by their daily visibility rule are left out.
            val dockBarsVisible = if (editMode.value) {
                // In edit mode the stored list is passed on as it is, with no copy and no
                // filtering. Items hidden by their daily rule therefore stay on screen, where they
                // can be selected, moved or deleted. For example, a bar holding items a, b and c,
                // where b is hidden today, shows all three items while editing and only a and c
                // otherwise. Because this branch reads dockBars.value just like the other branch,
                // switching editMode on or off recomposes this scope, and the shown items change
                // straight away without any write to dockBars.
                dockBars.value
            } else {
                // Each bar is shallow-copied with only its items replaced, so its other fields are
                // kept, and the stored dockBars state is never written here. A bar is kept even
                // when the filter removes all of its items, so an empty bar can still reach
                // DockBarLayer. Each item is checked by widgetDailyVisible together with the whole
                // notifications map. For example, items [a, b, c] where the check returns false
                // for b become [a, c] in the copy, while dockBars.value still holds [a, b, c]. The
                // new list is built on every recomposition that reaches this branch.
                dockBars.value.map { bar ->
                    bar.copy(
                        items = bar.items.filter { w ->
                            widgetDailyVisible(notifications, w)
                        },
                    )
                }
            }
            // Items can't be dragged while multi-select is on or while hidePickFor is non-null. Only
            // some handlers are wrapped in remember, and those are keyed on the holder objects,
            // not on their values. A value change therefore does not rebuild them, so they must
            // read .value at call time. The handlers that are not remembered are built again on
            // every recomposition.
            DockBarLayer(
                dockBars = dockBarsVisible,
                editMode = editMode.value,
                selectedItemId = selectedDockItem.value,
                selectedBarId = selectedBarId.value,
                batchSelectedIds = batchSelectedIds.value,
                launchingItemId = launchingId.value,
                modifier = Modifier,
                reorderEnabled = !multiSelectMode.value &&
                    hidePickFor.value == null,
                ringState = ringState,
                onLaunchFinished = remember(launchingId) { LaunchingIdClearer(launchingId) },
                onItemTap = DockBarItemClickHandler(
                    editMode = editMode,
                    multiSelectMode = multiSelectMode,
                    hidePickFor = hidePickFor,
                    dockFolderOpenId = dockFolderOpenId,
                    batchSelectedIds = batchSelectedIds,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem,
                    propertyOpen = propertyOpen,
                    launchingId = launchingId,
                    sys = sys,
                    context = context,
                    autoHideIds = autoHideIds,
                    widgets = widgets,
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
                ),
                onItemLongPress = DockBarItemSelect(
                    editMode = editMode,
                    selectedDockItem = selectedDockItem,
                    selectedId = selectedId,
                    selectedChildId = selectedChildId,
                    selectedBarId = selectedBarId,
                    batchSelectedIds = batchSelectedIds,
                    propertyOpen = propertyOpen,
                    sys = sys,
                    context = context,
                    autoHideIds = autoHideIds,
                    widgets = widgets,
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
                    shortcutMenuId = shortcutMenuId,
                    dockShortcutTarget = dockShortcutTarget,
                ),
                onBarMove = DockBarMoveTo(
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                    dockLayoutActive = dockLayoutActive,
                ),
                onToggleOrientation = DockBarToggleOrientation(
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                ),
                onBarDelete = DockBarRemoveBar(
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                    selectedDockItem = selectedDockItem,
                    propertyOpen = propertyOpen,
                    eventEditTrigger = eventEditTrigger,
                    selectedBarId = selectedBarId,
                ),
                onBarDragStart = remember(dockLayoutActive) { DockBarActivateLayoutOnStart(dockLayoutActive) },
                onBarResizeStart = remember(dockLayoutActive) { DockBarActivateLayoutOnEnd(dockLayoutActive) },
                onBarClick = remember(barPropertyId) { DockBarSelectProperty(barPropertyId) },
                onBarSelect = remember(selectedBarId, selectedId, selectedChildId, selectedDockItem, propertyOpen) {
                    // This block runs only when the remember keys change. The keys are the five
                    // holder objects, not their current values, so selecting a different bar, item
                    // or child does not rebuild this handler. The instance built the first time
                    // keeps the same holders and has to read their values whenever it is called. A
                    // new DockBarSelectBar is only built if the caller passes a different holder
                    // object for one of the five keys, for example after building this class again
                    // with new state. It is then built with the new holders.
                    DockBarSelectBar(selectedBarId, selectedId, selectedChildId, selectedDockItem, propertyOpen)
                },
                onBarResize = DockBarResize(
                    widgets = widgets,
                    dockBars = dockBars,
                    recycleBin = recycleBin,
                    undoRedo = undoRedo,
                    canUndo = canUndo,
                    canRedo = canRedo,
                    dockLayoutActive = dockLayoutActive,
                ),
                onItemLayoutStart = remember(dockLayoutActive) { DockLayoutOn(dockLayoutActive) },
                onItemLayoutEnd = remember(dockLayoutActive) { DockLayoutOff(dockLayoutActive) },
                onItemReorder = DockBarItemReorder(dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo),
                // An item held over another merges both into a dock folder, as one undoable edit.
                onItemMerge = DockBarMergeHandler(
                    widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, guides, batchSelectedIds, selectedId,
                    selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
                    widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem,
                    placement, dockLayoutActive,
                ),
            )
    }
}
