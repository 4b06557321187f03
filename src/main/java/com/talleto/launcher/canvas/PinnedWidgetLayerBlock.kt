/*
 * Composes the pinned widget layer with the app widget host switched on for everything inside it.
 * The class receives the canvas's shared state and keeps each piece as a private field: mostly
 * MutableState holders, plus three Animatable progress values, the coroutine scope, the Android
 * context and view, settings, a plain visibility map and the undo stack. Calling the block
 * forwards every field, under the same name, to PinnedWidgetLayerContent inside a
 * CompositionLocalProvider, then calls what that returns. Because the holders themselves are
 * passed and not their current values, whatever the layer writes lands in the same state objects
 * that the rest of the canvas reads and recomposes on.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.LocalAppWidgetHostEnabled

import kotlinx.coroutines.CoroutineScope

/** 在启用 AppWidgetHost 的环境下组合固定 Widget 层内容。 */
internal class PinnedWidgetLayerBlock(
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
    private val viewportAnimJob: MutableState<kotlinx.coroutines.Job?>,
    private val context: android.content.Context,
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
    private val drawerProgress: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsPanelEnabled: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>,
    private val contacts: MutableState<List<com.talleto.launcher.data.ContactInfo>>,
    private val contactsProgress: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: androidx.compose.runtime.MutableState<Boolean>,
    private val canRedo: androidx.compose.runtime.MutableState<Boolean>,
    private val view: android.view.View,
    private val draggingIds: MutableState<Set<String>>,
    private val density: androidx.compose.ui.unit.Density,
    private val settings: LauncherSettings,
    private val autoVis: HashMap<String, Boolean>,
    private val settledVis: MutableState<Map<String, Boolean>>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val shortcutMenuId: MutableState<String?>,
) {
    // Declared as operator invoke so a caller holding the block can compose it with call syntax,
    // as block(boxScope). Being @Composable, that call is only allowed from inside a composition,
    // such as the content lambda of a Box.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // LocalAppWidgetHostEnabled reads true only for composables called inside this lambda.
        // Anything composed outside it sees the outer or default value, so moving the content call
        // out of these braces would drop the flag for the whole layer.
        CompositionLocalProvider(
            LocalAppWidgetHostEnabled provides true
        ) {
            // The named arguments pair each field with the parameter of the same name. Adding a
            // piece of state therefore means adding it both to the constructor above and to this
            // list. The trailing () invokes whatever the call returns. Nothing here is remembered,
            // so the call with all these arguments runs again every time this lambda recomposes,
            // and it always gets the same holder objects.
            PinnedWidgetLayerContent(
                ringState = ringState,
                launchingId = launchingId,
                batchSelectedIds = batchSelectedIds,
                selectedChildId = selectedChildId,
                guides = guides,
                selectedDockItem = selectedDockItem,
                selectedBarId = selectedBarId,
                selectedId = selectedId,
                propertyOpen = propertyOpen,
                widgets = widgets,
                editMode = editMode,
                notifications = notifications,
                multiSelectMode = multiSelectMode,
                viewport = viewport,
                portalReturnViewport = portalReturnViewport,
                portalActiveId = portalActiveId,
                sys = sys,
                scope = scope,
                viewportAnimJob = viewportAnimJob,
                context = context,
                autoHideIds = autoHideIds,
                dockBars = dockBars,
                autoHideAnim = autoHideAnim,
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
                undoRedo = undoRedo,
                canUndo = canUndo,
                canRedo = canRedo,
                view = view,
                draggingIds = draggingIds,
                density = density,
                settings = settings,
                autoVis = autoVis,
                settledVis = settledVis,
                hidePickFor = hidePickFor,
                folderClosing = folderClosing,
                folderAnimJob = folderAnimJob,
                folderAnim = folderAnim,
                dockShortcutTarget = dockShortcutTarget,
                shortcutMenuId = shortcutMenuId,
            )()
        }
    }
}
