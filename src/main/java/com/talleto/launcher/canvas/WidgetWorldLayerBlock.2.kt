/*
 * Runs WidgetWorldLayerContent inside a composition scope where LocalAppWidgetHostEnabled is
 * provided as true, so the content and anything it composes read app widget hosting as enabled.
 * The class holds all the state the layer needs as constructor fields: viewport, widget and dock
 * lists, selection and drag ids, panel flags, drawer, contacts and folder animations, the
 * undo/redo stack and settings. invoke hands each of them to the content in declaration order.
 * Most fields are MutableState holders shared with the owner, so writes made by the content are
 * seen by the owner too. The block itself reads none of the fields and adds no logic of its own.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.widget.LocalAppWidgetHostEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Widget world layer: enables app widget hosting for the layer content. */
private class WidgetWorldLayerBlock(private val petController: PetController, private val viewport: MutableState<ViewportState>, private val ringState: LongPressRingState, private val exitingWidgets: MutableState<List<WidgetData>>, private val launchingId: MutableState<String?>, private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>, private val guides: MutableState<List<AlignGuide>>, private val batchSelectedIds: MutableState<Set<String>>, private val selectedId: MutableState<String?>, private val selectedChildId: MutableState<String?>, private val eventEditTrigger: MutableState<String?>, private val propertyOpen: MutableState<Boolean>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val widgetPinchDir: MutableState<Int>, private val widgetPinchBaseW: MutableState<Float>, private val widgetPinchBaseH: MutableState<Float>, private val enteringId: MutableState<String?>, private val dropTargetId: MutableState<String?>, private val openFolderId: MutableState<String?>, private val editMode: MutableState<Boolean>, private val selectedBarId: MutableState<String?>, private val selectedDockItem: MutableState<String?>, private val placement: MutableState<PlacementPayload?>, private val density: Density, private val resizingId: MutableState<String?>, private val notifications: Map<String, List<NotifyMessage>>, private val marqueeHits: MutableState<Set<String>>, private val draggingIds: MutableState<Set<String>>, private val showAnimIds: MutableState<Set<String>>, private val multiSelectMode: MutableState<Boolean>, private val sys: SystemOps?, private val context: Context, private val autoHideIds: MutableState<Set<String>>, private val autoHideAnim: MutableState<Boolean>, private val searchOverlayId: MutableState<String?>, private val settingsOpen: MutableState<Boolean>, private val recycleOpen: MutableState<Boolean>, private val scope: CoroutineScope, private val drawerOpen: MutableState<Boolean>, private val drawerProgress: Animatable<Float, AnimationVector1D>, private val drawerSettled: MutableState<Boolean>, private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>, private val contactsOpen: MutableState<Boolean>, private val contactsPanelEnabled: MutableState<Boolean>, private val contactsAuthorized: MutableState<Boolean>, private val contacts: MutableState<List<ContactInfo>>, private val contactsProgress: Animatable<Float, AnimationVector1D>, private val contactsSettled: MutableState<Boolean>, private val viewportAnimJob: MutableState<Job?>, private val repoOpen: MutableState<Boolean>, private val volumePanelOpen: MutableState<Boolean>, private val undoRedo: UndoRedoStack, private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>, private val view: View, private val autoVis: HashMap<String, Boolean>, private val settledVis: MutableState<Map<String, Boolean>>, private val hidePickFor: MutableState<Pair<String, String>?>, private val folderClosing: MutableState<Boolean>, private val folderAnimJob: MutableState<Job?>, private val folderAnim: Animatable<Float, AnimationVector1D>, private val portalReturnViewport: MutableState<ViewportState?>, private val portalActiveId: MutableState<String?>, private val dockShortcutTarget: MutableState<WidgetData?>, private val shortcutMenuId: MutableState<String?>, private val settings: LauncherSettings) {
    // This is a composable, so it can only be called from composition. Each recomposition provides
    // the local again and calls the content again with the current field references, so the
    // holders' values are read inside the content, not here.
    @Composable
    operator fun invoke(
        boxScope: BoxScope
    ) {
        // The provided value only reaches composables inside this lambda. Code outside the block
        // keeps whatever value is provided above it, or the local's default.
        CompositionLocalProvider(LocalAppWidgetHostEnabled provides true) {
            // Arguments are passed by position, so their order must match the parameter list of
            // WidgetWorldLayerContent exactly. Adding, removing or reordering a field means
            // changing it here as well. Neighbours of the same type, such as widgetPinchBaseW and
            // widgetPinchBaseH, or canUndo and canRedo, would still compile if swapped, but the
            // content would then read and write the wrong state.
            WidgetWorldLayerContent(
                petController,
                viewport,
                ringState,
                exitingWidgets,
                launchingId,
                widgets,
                dockBars,
                guides,
                batchSelectedIds,
                selectedId,
                selectedChildId,
                eventEditTrigger,
                propertyOpen,
                recycleBin,
                widgetPinchDir,
                widgetPinchBaseW,
                widgetPinchBaseH,
                enteringId,
                dropTargetId,
                openFolderId,
                editMode,
                selectedBarId,
                selectedDockItem,
                placement,
                density,
                resizingId,
                notifications,
                marqueeHits,
                draggingIds,
                showAnimIds,
                multiSelectMode,
                sys,
                context,
                autoHideIds,
                autoHideAnim,
                searchOverlayId,
                settingsOpen,
                recycleOpen,
                scope,
                drawerOpen,
                drawerProgress,
                drawerSettled,
                contactsPermLauncher,
                contactsOpen,
                contactsPanelEnabled,
                contactsAuthorized,
                contacts,
                contactsProgress,
                contactsSettled,
                viewportAnimJob,
                repoOpen,
                volumePanelOpen,
                undoRedo,
                canUndo,
                canRedo,
                view,
                autoVis,
                settledVis,
                hidePickFor,
                folderClosing,
                folderAnimJob,
                folderAnim,
                portalReturnViewport,
                portalActiveId,
                dockShortcutTarget,
                shortcutMenuId,
                settings
            )
        }
    }
}
