package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * Callback taking a widget id. In edit mode it makes that widget the single selection and opens
 * its property panel. Otherwise it runs the widget's "LONG_PRESS" event, or opens the shortcut
 * menu if there is none.
 */
internal class WidgetTapHandler(
    private val editMode: MutableState<Boolean>,
    private val selectedChildId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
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
    private val contacts: MutableState<List<com.talleto.launcher.data.ContactInfo>>,
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<kotlinx.coroutines.Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(id: String) {
        if (editMode.value) {
            // Clear child/dock/bar selection before opening the property panel
            selectedChildId.value = null
            selectedDockItem.value = null
            selectedBarId.value = null
            // 点击任意控件：单选（清空多选），打开属性面板
            batchSelectedIds.value = emptySet()
            selectedId.value = id
            // After this, only selectedId holds a widget. Child, dock, bar and batch selections
            // are all empty while the panel is open.
            propertyOpen.value = true
        } else {
            val w = widgets.value.find { it.id == id }
            // An id that matches no widget makes w null, so it falls through to the shortcut menu
            // with that id.
            if (w?.events?.longPress != null) {
                // The last two arguments name the widget and the event to run. Everything before
                // them is the state handed to the action.
                performWidgetAction(
                    widgets, sys, context,
                    autoHideIds, editMode, dockBars, autoHideAnim,
                    guides, batchSelectedIds, selectedId, selectedChildId,
                    eventEditTrigger, propertyOpen,
                    exitingWidgets, recycleBin,
                    widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                    enteringId, dropTargetId, openFolderId,
                    selectedBarId, selectedDockItem, placement, searchOverlayId, settingsOpen, recycleOpen,
                    scope, drawerOpen, drawerProgress, drawerSettled,
                    contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                    contactsProgress, contactsSettled,
                    viewport, viewportAnimJob, repoOpen, volumePanelOpen,
                    showAnimIds, id, "LONG_PRESS"
                )
            } else {
                // No long-press action: open the shortcut menu for this widget
                dockShortcutTarget.value = null
                // dockShortcutTarget is cleared first, so the menu is keyed by this widget's id
                // alone.
                shortcutMenuId.value = id
            }
        }
    }
}
