/*
 * Wraps the dock bar layer so a Box can place it with a single call. The caller builds the block
 * once with its shared handles, and invoking it inside a BoxScope forwards all of them, under the
 * same names, to DockBarLayerContent. The block holds no state of its own. Each MutableState and
 * Animatable it carries is the caller's own object, so any write made by the dock content is seen
 * by every other layer holding the same handle, such as selection, edit mode, open panels or the
 * undo flags.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.LocalAppWidgetHostEnabled

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each parameter is kept as a reference, not a snapshot, so reads and writes reach the caller's
 * state. notifications is a plain Map rather than a state holder, so the map object given at
 * construction is the one forwarded, even if the caller later holds a different one. context, sys,
 * scope, contactsPermLauncher and undoRedo are likewise passed through as objects. A new parameter
 * must also be passed in the DockBarLayerContent call below for the content to receive it.
 */
internal class DockBarLayerBlock(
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
    // This is an extension operator on BoxScope, so a caller already inside a Box can write
    // block() and the layer is composed as a child of that Box.
    @Composable
    operator fun BoxScope.invoke() {
        // Everything composed inside this provider reads true from LocalAppWidgetHostEnabled,
        // whatever value an outer provider set. The override ends at the closing brace, so sibling
        // layers outside this block keep the outer value.
        CompositionLocalProvider(LocalAppWidgetHostEnabled provides true) {
            // Builds a fresh DockBarLayerContent from the held handles and calls it at once
            // through the trailing (). The handles are the same objects each time, so recreating
            // the content on recomposition does not reset the state they hold.
            DockBarLayerContent(
                ringState = ringState,
                launchingId = launchingId,
                dockLayoutActive = dockLayoutActive,
                barPropertyId = barPropertyId,
                selectedBarId = selectedBarId,
                selectedId = selectedId,
                selectedChildId = selectedChildId,
                selectedDockItem = selectedDockItem,
                propertyOpen = propertyOpen,
                editMode = editMode,
                dockBars = dockBars,
                notifications = notifications,
                batchSelectedIds = batchSelectedIds,
                multiSelectMode = multiSelectMode,
                hidePickFor = hidePickFor,
                dockFolderOpenId = dockFolderOpenId,
                sys = sys,
                context = context,
                autoHideIds = autoHideIds,
                widgets = widgets,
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
                undoRedo = undoRedo,
                canUndo = canUndo,
                canRedo = canRedo,
            )()
        }
    }
}
