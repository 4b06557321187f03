/*
 * Turns a long press on a canvas widget into one of three outcomes, decided only by editMode and
 * by whether the widget has a long-press event. In edit mode the widget becomes the sole selection
 * and the property panel opens. At run time the handler either passes the widget id and a
 * LONG_PRESS trigger to performWidgetAction along with the shared UI state, or opens the widget's
 * shortcut menu. The handler holds no state of its own; every field is a state or handle supplied
 * by the caller and written in place.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 长按组件分发：编辑态单选该组件（清空多选）并进属性面板；运行态有配置长按事件则执行，
 * 否则打开该组件的快捷菜单（菜单里可进编辑）。
 */
internal class WidgetLongPressHandler(
    private val editMode: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val eventEditTrigger: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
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
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>,
) : (WidgetData) -> Unit {
    // Exactly one of the three branches runs per call, so a single long press never both selects
    // and acts.
    override fun invoke(w: WidgetData) {
                            // multiSelectMode is not read here, so even during multi-select a long
                            // press in edit mode drops the batch and falls back to a single
                            // selection.
                            if (editMode.value) {
                                // Dock item, bar and batch selections are cleared so that
                                // selectedId is the only live selection when the panel opens on
                                // it.
                                selectedDockItem.value = null
                                selectedBarId.value = null
                                batchSelectedIds.value = emptySet()
                                // Setting the same id again is harmless; a repeated long press
                                // just reopens the panel on the widget that is already selected.
                                selectedId.value = w.id
                                selectedChildId.value = null
                                // A fresh selection by tap closes the property panel, but a long
                                // press opens it directly.
                                propertyOpen.value = true
                            } else {
                                // Only the presence of a longPress event is checked, not its kind;
                                // a widget whose events is null takes the shortcut-menu branch.
                                if (w.events?.longPress != null) {
                                    // Most arguments are passed by position, so their order must
                                    // follow performWidgetAction's parameter list exactly. Many
                                    // neighbours share a type, such as the Boolean and String?
                                    // states, so a swap would still compile but would wire in the
                                    // wrong state.
                                    performWidgetAction(
                                        widgets, sys, context, autoHideIds, editMode, dockBars,
                                        autoHideAnim, guides, batchSelectedIds, selectedId,
                                        selectedChildId, eventEditTrigger, propertyOpen,
                                        exitingWidgets, recycleBin, widgetPinchDir,
                                        widgetPinchBaseW, widgetPinchBaseH, enteringId,
                                        dropTargetId, openFolderId, selectedBarId,
                                        selectedDockItem, placement, searchOverlayId,
                                        settingsOpen, recycleOpen, scope,
                                        drawerOpen, drawerProgress, drawerSettled,
                                        contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                                        contactsAuthorized, contacts, contactsProgress,
                                        contactsSettled, viewport, viewportAnimJob,
                                        repoOpen, volumePanelOpen, showAnimIds,
                                        targetWidgetId = w.id, triggerKind = "LONG_PRESS"
                                    )
                                } else {
                                    // No long-press action: open the shortcut menu for this
                                    // widget, keyed by its id alone.
                                    dockShortcutTarget.value = null
                                    // dockShortcutTarget is cleared first, so the menu is not
                                    // paired with a dock target left from an earlier menu.
                                    shortcutMenuId.value = w.id
                                }
                            }
    }
}
