/*
 * Draws two optional folder layers on top of the launcher canvas, each driven by its own piece of
 * shared state. When dockFolderOpenId names a FOLDER item inside a dock bar, a bubble is anchored
 * to that item's screen slot; if no such item exists, the id is cleared instead. When openFolderId
 * names a FOLDER widget on the canvas, an expand overlay is drawn in a full-size Box whose
 * graphicsLayer follows the viewport, so it pans and zooms with the canvas. The class only holds
 * the shared MutableState and animation handles and passes them on to the tap, extract and remove
 * handler objects that each layer receives.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Folder layers drawn inside a BoxScope: the dock folder bubble and the
 * canvas folder expand overlay.
 */
internal class FolderBubbleLayers(
    private val dockFolderOpenId: MutableState<String?>,
    private val view: View,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val density: Density,
    private val editMode: MutableState<Boolean>,
    private val hidePickFor: MutableState<Pair<String, String>?>,
    private val ops: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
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
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
) {
// Runs on every recomposition; each layer is drawn only while its id is non-null, so both can
// appear together, dock bubble first and canvas overlay above it.
@Composable
operator fun invoke(boxScope: BoxScope) {
        // ── Dock 内嵌文件夹气泡
        val openDF = dockFolderOpenId.value
        // fid is a val captured at composition, so the lambdas below keep this id even after
        // dockFolderOpenId changes.
        openDF?.let { fid ->
            val targetDock = dockBars.value.firstOrNull { it.items.any { d -> d.id == fid } }
            // The id must match and the type must be FOLDER; a non-folder item with the same id
            // gives null and the bubble is not shown.
            val folderItem = targetDock?.items?.find { it.id == fid && it.type == WidgetType.FOLDER }
            // If the dock or folder item is gone, for example after it was removed or moved, the
            // else branch resets dockFolderOpenId so a stale id does not linger.
            if (targetDock != null && folderItem != null) {
                // Clamped to at least 1 px so that, before the view is laid out (width 0), the
                // ratio math below still yields finite positions.
                val sw = view.width.toFloat().coerceAtLeast(1f)
                val sh = view.height.toFloat().coerceAtLeast(1f)
                // Always 0 or more here, because targetDock was chosen as the dock containing an
                // item with this id.
                val idx = targetDock.items.indexOfFirst { it.id == fid }
                // Only the first component of the returned pair is used, an x/y/w/h slot relative
                // to the dock's origin; the second is discarded.
                val (pxRel, _) = dockSlotForMenu(density, targetDock, folderItem, idx)
                // Dock origin is stored as a fraction of the screen; for example xRatio 0.1 on a
                // 1080 px screen gives 108, plus a slot x of 40 gives 148.
                val px = targetDock.xRatio * sw + pxRel.x
                // Same conversion vertically: yRatio times screen height plus the slot's y offset
                // within the dock.
                val py = targetDock.yRatio * sh + pxRel.y
                // Screen-space rectangle of the folder's dock slot, used with the dock's
                // horizontal flag to anchor the bubble.
                val slotRect = Rect(Offset(px, py), Size(pxRel.w, pxRel.h))
                // The selection toggle and the close lambda are remembered, keyed on their state
                // objects, so recompositions pass the same instances; the toggle removes the id
                // from the selection if present, otherwise adds it.
                DockFolderBubble(
                    folderItem,
                    slotRect,
                    targetDock.horizontal,
                    editMode.value,
                    hidePickFor.value != null,
                    batchSelectedIds.value,
                    remember(batchSelectedIds) { { id: String -> batchSelectedIds.value = if (id in batchSelectedIds.value) batchSelectedIds.value - id else batchSelectedIds.value + id } },
                    // 点开子项前先收起气泡; a tap inside the bubble acts exactly like a tap on the
                    // same widget on the canvas.
                    FolderBubbleChildTapHandler(
                        editMode, dockFolderOpenId, ops, context, autoHideIds, widgets, dockBars, autoHideAnim, guides,
                        batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets,
                        recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId,
                        openFolderId, selectedBarId, selectedDockItem, placement, searchOverlayId, settingsOpen,
                        recycleOpen, scope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher,
                        contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress,
                        contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds,
                    ),
                    FolderBubbleChildExtractor(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, targetDock, fid, dockFolderOpenId),
                    remember(dockFolderOpenId) { { dockFolderOpenId.value = null } },
                )
            } else dockFolderOpenId.value = null
        }
        // ── 文件夹展开浮层：随视口缩放与平移
        openFolderId.value?.let { fid ->
            widgets.value.find { it.id == fid && it.type == WidgetType.FOLDER }?.let { folderItem ->
                Box(Modifier.fillMaxSize().graphicsLayer(remember(viewport) { FolderBubbleLayerTransform(viewport) })) {
                    // The overlay's graphicsLayer transform is remembered per viewport state, and
                    // the open progress is passed as a lambda, so folderAnim is read only where
                    // the overlay invokes it rather than in this composition.
                    FolderExpandOverlay(
                        folderItem,
                        { folderAnim.value },
                        editMode.value,
                        FolderBubbleChildTap(
                            context, widgets, dockBars, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
                            widgetPinchBaseH, enteringId, openFolderId, folderClosing, folderAnimJob, ops, folderAnim,
                            selectedId, selectedChildId, eventEditTrigger, propertyOpen, autoHideIds, autoHideAnim,
                            editMode, guides, drawerOpen, drawerProgress, drawerSettled, contactsOpen, contactsProgress,
                            contactsSettled, dropTargetId, viewport, viewportAnimJob, repoOpen, searchOverlayId,
                            selectedBarId, selectedDockItem, placement, showAnimIds, recycleOpen, scope, settingsOpen,
                            batchSelectedIds, volumePanelOpen, contactsAuthorized, contactsPanelEnabled, contacts,
                            contactsPermLauncher,
                        ),
                        FolderBubbleRemoveChild(fid, scope, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, enteringId, openFolderId, folderAnim),
                        {
                            // 收起浮层并打开该文件夹的属性面板
                            val id = fid
                            // Starts closing the overlay first; fid was captured when the overlay
                            // was composed, so the id used below is not affected by closeFolder
                            // changing openFolderId.
                            closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
                            // The property panel applies in edit mode, so edit mode is switched on
                            // before the folder is selected.
                            editMode.value = true
                            // Selects the folder widget itself, not a child, as the target of the
                            // property panel.
                            selectedId.value = id
                            // Opens the property panel last, once edit mode and the selection are
                            // set.
                            propertyOpen.value = true
                        },
                        { closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim) },
                        hidePickFor.value != null,
                        batchSelectedIds.value,
                        remember(batchSelectedIds) { { id: String -> batchSelectedIds.value = if (id in batchSelectedIds.value) batchSelectedIds.value - id else batchSelectedIds.value + id } },
                    )
                }
            }
        }
    }
}
