/*
 * Handles taps on dock items by acting as a function of a dock bar and the tapped item, and
 * branches first on edit mode. In edit mode it only changes selection state: it toggles a folder
 * open while multi-select is picking hide targets, toggles batch membership in multi-select, or
 * otherwise makes the item the single selected dock item and clears canvas, child and bar
 * selection. Outside edit mode it clears the item package's notifications, toggles folders, and
 * for other items may mark the item as launching before handing every shared state holder to
 * performWidgetAction with the trigger "TAP".
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.notify.NotificationHub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Dock item tap handler: selects dock items in edit mode, otherwise opens folders
 * or runs the item's tap action.
 */
internal class DockBarItemClickHandler(
    // state
    private val editMode: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val dockFolderOpenId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val launchingId: MutableState<String?>,
    // sys
    private val sys: SystemOps,
    private val context: Context,
    // shared deps forwarded to performStandaloneAction
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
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
) : (DockBarData, WidgetData) -> Unit {
    // Branch order matters here. The hide-pick folder check must run before the plain multi-select
    // toggle, or a folder tapped while picking would be added to the batch instead of being
    // opened.
    override fun invoke(bar: DockBarData, item: WidgetData) {
        if (editMode.value) {
            // A folder opens in multi-select only while hidePickFor is non-null. Without a pending
            // hide pick, a folder tap falls through to the batch toggle below like any other item.
            if (multiSelectMode.value && hidePickFor.value != null && item.type == WidgetType.FOLDER) {
                // This toggles the open folder. With "f1" open, tapping "f1" sets null, and
                // tapping "f2" switches to "f2".
                dockFolderOpenId.value = if (dockFolderOpenId.value == item.id) null else item.id
                return
            }
            if (multiSelectMode.value) {
                // This toggles membership by id. From {a, b}, tapping b gives {a} and tapping c
                // gives {a, b, c}. Because the value is a Set, an id cannot appear twice.
                batchSelectedIds.value = if (item.id in batchSelectedIds.value) batchSelectedIds.value - item.id else batchSelectedIds.value + item.id
                // Single selections are cleared so batch selection and single selection don't
                // coexist. selectedDockItem and dockFolderOpenId are left untouched.
                selectedId.value = null; selectedChildId.value = null; selectedBarId.value = null; return
            }
            // In plain edit mode, a folder becomes the selected dock item and also toggles open.
            // Other items only get selected.
            if (item.type == WidgetType.FOLDER) {
                selectedDockItem.value = item.id
                selectedId.value = null; selectedChildId.value = null; selectedBarId.value = null
                propertyOpen.value = false
                // This uses the same open/close toggle as the hide-pick branch, but it runs after
                // the selection is updated.
                dockFolderOpenId.value = if (dockFolderOpenId.value == item.id) null else item.id
                return
            }
            // Tapping the already selected non-folder item again does not deselect it. It only
            // drops the child selection, and propertyOpen keeps its current value.
            if (selectedDockItem.value == item.id) {
                selectedChildId.value = null
                return
            }
            // A first tap on a different item selects it exclusively. propertyOpen is reset so a
            // panel opened for the previous selection is not left showing.
            selectedDockItem.value = item.id
            selectedId.value = null; selectedChildId.value = null; selectedBarId.value = null
            propertyOpen.value = false
            // editMode dock tap = SELECT only.
        } else {
            // This runs for every tap outside edit mode, folders included, before the type branch.
            // It is skipped only when packageName is null.
            item.packageName?.let { NotificationHub.clearPackage(it) }
            if (item.type == WidgetType.FOLDER) {
                // Outside edit mode a folder tap only opens or closes the folder and leaves the
                // selection state as it is.
                dockFolderOpenId.value = if (dockFolderOpenId.value == item.id) null else item.id
            } else {
                // 跑 action 之前先设 launchingId；
                // 仅普通 APP / OPEN_APP 类触发，其他类型跳过。
                val tap = item.events?.tap
                // Example: an APP item with package "p" and no tap event gives true. The same item
                // with a tap event of another kind gives false. An APP with a blank package and no
                // tap event also gives false.
                val willLaunch = tap?.kind == "OPEN_APP" || (tap == null && item.type == WidgetType.APP
                    && !item.packageName.isNullOrBlank())
                // launchingId is assigned before performWidgetAction runs, so it is already set
                // during the action. Nothing in this handler clears it afterwards.
                if (willLaunch) launchingId.value = item.id
                // Every state holder is passed through, so the shared action runner may change any
                // of them. The item is identified by targetWidgetId, and the trigger is named
                // "TAP".
                performWidgetAction(
                    sys = sys, context = context,
                    autoHideIds = autoHideIds, editMode = editMode, widgets = widgets,
                    dockBars = dockBars, autoHideAnim = autoHideAnim, guides = guides,
                    batchSelectedIds = batchSelectedIds, selectedId = selectedId,
                    selectedChildId = selectedChildId, eventEditTrigger = eventEditTrigger,
                    propertyOpen = propertyOpen, exitingWidgets = exitingWidgets,
                    recycleBin = recycleBin, widgetPinchDir = widgetPinchDir,
                    widgetPinchBaseW = widgetPinchBaseW, widgetPinchBaseH = widgetPinchBaseH,
                    enteringId = enteringId, dropTargetId = dropTargetId,
                    openFolderId = openFolderId, selectedBarId = selectedBarId,
                    selectedDockItem = selectedDockItem, placement = placement,
                    searchOverlayId = searchOverlayId, settingsOpen = settingsOpen,
                    recycleOpen = recycleOpen, scope = scope,
                    drawerOpen = drawerOpen, drawerProgress = drawerProgress, drawerSettled = drawerSettled,
                    contactsPermLauncher = contactsPermLauncher,
                    contactsOpen = contactsOpen,
                    contactsPanelEnabled = contactsPanelEnabled,
                    contactsAuthorized = contactsAuthorized,
                    contacts = contacts,
                    contactsProgress = contactsProgress,
                    contactsSettled = contactsSettled,
                    viewport = viewport, viewportAnimJob = viewportAnimJob,
                    repoOpen = repoOpen,
                    volumePanelOpen = volumePanelOpen,
                    showAnimIds = showAnimIds,
                    targetWidgetId = item.id, triggerKind = "TAP",
                )
            }
        }
    }
}
