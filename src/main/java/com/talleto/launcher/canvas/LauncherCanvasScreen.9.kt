/*
 * Turns one gesture on a widget into an effect. A tap or double tap first collapses any expanded
 * widgets. The widget's registered event for the gesture is used if it has one; otherwise a
 * fallback keyed on widget type either acts directly through SystemOps and returns, or builds a
 * WidgetAction. That action then goes to the hidden-widget toggle, to SystemOps as a contact
 * action, or to ActionExecutor, whose callback forwards launcher ops to performLauncherOp. Every
 * MutableState comes from the caller and is only read or written here.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Tap, double-tap and long-press dispatch for a single widget (on the canvas, in a shape, in a
// folder or in a dock bar), found by its id.
internal fun performWidgetAction(
    widgets: MutableState<List<WidgetData>>,
    sys: SystemOps,
    context: Context,
    autoHideIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
    dockBars: MutableState<List<DockBarData>>,
    autoHideAnim: MutableState<Boolean>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    eventEditTrigger: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    exitingWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    widgetPinchDir: MutableState<Int>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    searchOverlayId: MutableState<String?>,
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    showAnimIds: MutableState<Set<String>>,
    targetWidgetId: String,
    triggerKind: String,
) {
    val data = hideTargetById(widgets, dockBars, targetWidgetId) ?: return
    val gesture = triggerKind
    // 自动隐藏展开的小部件(TAP 或双击)
    if (gesture == "TAP" || gesture == "DOUBLE_TAP") autoHideShownWidgets(autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, data.id, gesture)

    // When events is null, the safe call below yields null, so the type-based fallback is always
    // used.
    val events = data.events
    // A registered event always wins over the fallback. Any null result, from actionFor's fallback
    // or from a branch, hits the trailing ?: return and ends the call with no effect.
    val action = events?.actionFor(gesture) ?: when {
        // 小部件无注册手势事件的回退路由
        gesture == "TAP" && data.type == WidgetType.CONTACT  -> { sys.openContactDetail(data.contactUri); return }
        gesture == "TAP" && data.type == WidgetType.MESSAGE_ANCHOR -> { sys.openLatestNotification(); return }
        // The !! cannot throw here, because the same condition already rejected a null or blank
        // notifyPkg.
        gesture == "TAP" && data.type == WidgetType.TEXT && !data.notifyPkg.isNullOrBlank() -> { sys.openAppLatestNotification(data.notifyPkg!!); return }
        // A search widget only records its own id in searchOverlayId; no action is dispatched.
        gesture == "TAP" && data.type == WidgetType.GLOBAL_SEARCH -> { searchOverlayId.value = data.id; return }
        // A tap on a CELL widget only asks for the phone-state permission.
        gesture == "TAP" && data.type == WidgetType.CELL -> { sys.ensurePhoneStatePermission(); return }
        // An IMAGE widget reacts to a tap only when slideshowDir is set; otherwise the fallback
        // later yields null and the tap does nothing.
        gesture == "TAP" && data.type == WidgetType.IMAGE && !data.slideshowDir.isNullOrBlank() -> { sys.openSlideshowImage(data.id); return }
        // 默认长按行为: 查看设置项
        gesture == "LONG_PRESS" -> {
            // This branch matches every long press. A type with no default settings op gets null
            // and the long press is dropped.
            val settingsOp = sys.defaultTileSettingsOp(data.type)
            if (settingsOp != null) {
                // The settings op is wrapped as a LAUNCHER action, so it goes through the same
                // performLauncherOp callback as the dispatch below.
                ActionExecutor.execute(
                    context, WidgetAction("LAUNCHER", settingsOp)
                ) { op -> performLauncherOp(settingsOpen, recycleOpen, sys, scope, drawerOpen, drawerProgress, drawerSettled, context, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, editMode, selectedId, selectedDockItem, batchSelectedIds, propertyOpen, repoOpen, volumePanelOpen, op) }
                // Returning here keeps the settings action from being dispatched a second time at
                // the end of the function.
                return
            }
            // Yielding null here ends the call through the trailing ?: return.
            null
        }
        // 默认单击: APP/Drawer/TOGGLE/TORCH/DND
        gesture == "TAP" -> when {
            // An APP widget with a null or blank package name falls through to else and the tap is
            // ignored.
            data.type == WidgetType.APP && !data.packageName.isNullOrBlank() -> {
                // Copying shortcutId into a local lets the null check below smart-cast it.
                val sid = data.shortcutId
                // The shortcut value is built from both the package and the shortcut id. orEmpty
                // never changes the package here, because the branch condition already checked it.
                if (sid != null) WidgetAction("OPEN_SHORTCUT", WidgetAction.shortcutValue(data.packageName.orEmpty(), sid))
                else WidgetAction("OPEN_APP", data.packageName)
            }
            // For example, a DRAWER widget with no events yields WidgetAction("LAUNCHER",
            // "OPEN_DRAWER"), which reaches the dispatch at the end.
            data.type == WidgetType.DRAWER              -> WidgetAction("LAUNCHER", "OPEN_DRAWER")
            data.type == WidgetType.CONTACTS             -> WidgetAction("LAUNCHER", "OPEN_CONTACTS")
            data.type == WidgetType.TORCH                -> WidgetAction("LAUNCHER", "TORCH")
            data.type == WidgetType.DND                  -> WidgetAction("LAUNCHER", "DND_TOGGLE")
            data.type == WidgetType.BLUETOOTH            -> WidgetAction("LAUNCHER", "BLUETOOTH_TOGGLE")
            data.type == WidgetType.WIFI                 -> WidgetAction("LAUNCHER", "WIFI_TOGGLE")
            data.type == WidgetType.AIRPLANE             -> WidgetAction("LAUNCHER", "AIRPLANE_TOGGLE")
            data.type == WidgetType.ROTATE             -> WidgetAction("LAUNCHER", "ROTATE_TOGGLE")
            data.type == WidgetType.MOBILE_DATA         -> WidgetAction("LAUNCHER", "MOBILE_DATA_TOGGLE")
            data.type == WidgetType.HOTSPOT             -> WidgetAction("LAUNCHER", "HOTSPOT_TOGGLE")
            // A TOGGLE_BUTTON passes its own toggleOp as the launcher op. If toggleOp is blank,
            // the tap is dropped.
            data.type == WidgetType.TOGGLE_BUTTON && !data.toggleOp.isNullOrBlank() -> WidgetAction("LAUNCHER", data.toggleOp)
            else                                          -> null
        }
        else -> null
    } ?: return

    // 事件分发: HIDE_WIDGETS、联系人动作或委托 ActionExecutor
    when {
        // HIDE_WIDGETS is handled here and never sent to ActionExecutor. The action's value and
        // anim are passed on to toggleHiddenWidgets.
        action.kind == "HIDE_WIDGETS" -> toggleHiddenWidgets(context, widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement, showAnimIds, autoHideAnim, autoHideIds, action.value, action.anim)
        // Contact kinds are passed to SystemOps together with the widget itself, along with the
        // action's kind and value.
        WidgetAction.isContactKind(action.kind) -> sys.executeContactAction(data, action.kind, action.value)
        else -> ActionExecutor.execute(context, action) { op ->
            performLauncherOp(settingsOpen, recycleOpen, sys, scope, drawerOpen, drawerProgress, drawerSettled, context, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, editMode, selectedId, selectedDockItem, batchSelectedIds, propertyOpen, repoOpen, volumePanelOpen, op)
        }
    }
}
