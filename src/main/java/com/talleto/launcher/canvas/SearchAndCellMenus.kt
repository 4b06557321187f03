/*
 * Shows up to two overlays, each anchored where its target sits on screen: a search overlay for
 * the id in searchOverlayIdState and a shortcut menu for the widget in dockShortcutTargetState.
 * Each target is looked up in the dock bars and, for search, also in dock folders and canvas
 * widgets. A dock slot from dockSlotForMenu is relative to its bar, so the bar's ratio position
 * within the view is added to get a viewport rect. When a target is no longer found, its state is
 * set to null, so the overlay stops showing on the next composition.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

@Composable
internal fun BoxScope.SearchAndCellMenus(
    searchOverlayIdState: MutableState<String?>,
    view: View,
    viewportState: MutableState<ViewportState>,
    dockBarsState: MutableState<List<DockBarData>>,
    widgetsState: MutableState<List<WidgetData>>,
    density: Density,
    appsState: MutableState<List<AppInfo>>,
    dockShortcutTargetState: MutableState<WidgetData?>,
    editModeState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    propertyOpenState: MutableState<Boolean>,
    eventEditTriggerState: MutableState<String?>,
    dockFolderOpenIdState: MutableState<String?>,
) {
    searchOverlayIdState.value?.let { targetId ->
        val viewWidth = view.width.toFloat().coerceAtLeast(1f)
        val viewHeight = view.height.toFloat().coerceAtLeast(1f)
        val dockBars = dockBarsState.value
        // This is the bar that holds the target as a top-level item. It is null when the target is
        // inside a folder or on the canvas.
        val dockBar = dockBars.firstOrNull { bar -> bar.items.any { it.id == targetId } }
        // This pairs the dock folder item whose children include the target with the bar that
        // holds it.
        val folderDockItem = dockBars.firstNotNullOfOrNull { bar ->
            bar.items.firstOrNull { w -> w.children.any { it.id == targetId } }?.let { it to bar }
        }
        // The lookup order is direct dock item, then folder child, then canvas widget. The first
        // match wins, so if an id is both in a dock and in widgets, the dock entry is used.
        val targetWidget = dockBar?.items?.firstOrNull { it.id == targetId }
            ?: folderDockItem?.first?.children?.firstOrNull { it.id == targetId }
            ?: widgetsState.value.firstOrNull { it.id == targetId }

        when {
            dockBar != null && targetWidget != null -> {
                val slotIndex = dockBar.items.indexOfFirst { it.id == targetId }
                // Only the first component, the slot rect in bar-local pixels, is used.
                val (slot) = dockSlotForMenu(density, dockBar, targetWidget, slotIndex)
                val widgets = widgetsState.value
                val apps = appsState.value
                // Bar position is stored as a fraction of the view size. For example, xRatio 0.25
                // with viewWidth 1080 and slot.x 40 gives x = 310.
                val slotInViewport = androidx.compose.ui.geometry.Rect(
                    offset = androidx.compose.ui.geometry.Offset(
                        x = dockBar.xRatio * viewWidth + slot.x,
                        y = dockBar.yRatio * viewHeight + slot.y
                    ),
                    size = androidx.compose.ui.geometry.Size(slot.w, slot.h)
                )
                GlobalSearchOverlay(
                    widget = targetWidget,
                    allWidgets = widgets,
                    viewport = viewportState,
                    apps = apps,
                    screenRect = slotInViewport,
                    onClose = remember(searchOverlayIdState) { SearchOverlayClose1(searchOverlayIdState) }
                )
            }
            // A folder child has no slot of its own, so the overlay is anchored to the slot of the
            // folder that contains it, found by df.id.
            folderDockItem != null && targetWidget != null -> {
                val (df, db) = folderDockItem
                val slotIndex = db.items.indexOfFirst { it.id == df.id }
                val (slot) = dockSlotForMenu(density, db, df, slotIndex)
                val widgets = widgetsState.value
                val apps = appsState.value
                val slotInViewport = androidx.compose.ui.geometry.Rect(
                    offset = androidx.compose.ui.geometry.Offset(
                        x = db.xRatio * viewWidth + slot.x,
                        y = db.yRatio * viewHeight + slot.y
                    ),
                    size = androidx.compose.ui.geometry.Size(slot.w, slot.h)
                )
                GlobalSearchOverlay(
                    widget = targetWidget,
                    allWidgets = widgets,
                    viewport = viewportState,
                    apps = apps,
                    screenRect = slotInViewport,
                    onClose = remember(searchOverlayIdState) { SearchOverlayClose2(searchOverlayIdState) }
                )
            }
            // A canvas widget passes no screenRect, so the overlay uses its own default placement.
            // If nothing matched, the id is reset to null, which closes the overlay.
            targetWidget != null -> {
                val widgets = widgetsState.value
                val apps = appsState.value
                GlobalSearchOverlay(
                    widget = targetWidget,
                    allWidgets = widgets,
                    viewport = viewportState,
                    apps = apps,
                    onClose = remember(searchOverlayIdState) { SearchOverlayClose3(searchOverlayIdState) }
                )
            }
            else -> searchOverlayIdState.value = null
        }
    }

    // Only top-level dock items are searched, so a target that is inside a folder or gone clears
    // the state at the else branch.
    dockShortcutTargetState.value?.let { shortcutTarget ->
        val viewWidth = view.width.toFloat().coerceAtLeast(1f)
        val viewHeight = view.height.toFloat().coerceAtLeast(1f)
        val dockBar = dockBarsState.value
            .firstOrNull { bar -> bar.items.any { it.id == shortcutTarget.id } }
        if (dockBar != null) {
            val slotIndex = dockBar.items.indexOfFirst { it.id == shortcutTarget.id }
            val (slot) = dockSlotForMenu(density, dockBar, shortcutTarget, slotIndex)
            val slotInViewport = androidx.compose.ui.geometry.Rect(
                offset = androidx.compose.ui.geometry.Offset(
                    x = dockBar.xRatio * viewWidth + slot.x,
                    y = dockBar.yRatio * viewHeight + slot.y
                ),
                size = androidx.compose.ui.geometry.Size(slot.w, slot.h)
            )
            ShortcutMenuOverlay(
                widget = shortcutTarget,
                viewport = viewportState,
                screenRect = slotInViewport,
                onClose = remember(dockShortcutTargetState) { DockShortcutClear(dockShortcutTargetState) },
                onEdit = remember(dockShortcutTargetState, editModeState, selectedIdState, selectedChildIdState, selectedDockItemState, shortcutTarget, propertyOpenState) {
                    // shortcutTarget is one of the remember keys, so choosing another dock item
                    // builds a new callback instead of reusing one tied to the old target.
                    DockShortcutSelect(shortcutTarget, dockShortcutTargetState, editModeState, selectedIdState, selectedChildIdState, selectedDockItemState, propertyOpenState)
                },
                onEditEvent = remember(dockShortcutTargetState, editModeState, selectedIdState, selectedChildIdState, selectedDockItemState, shortcutTarget, propertyOpenState, eventEditTriggerState) {
                    SelectWidgetAction(shortcutTarget, dockShortcutTargetState, editModeState, selectedIdState, selectedChildIdState, selectedDockItemState, propertyOpenState, eventEditTriggerState)
                },
                onDelete = DeleteDockItemAction(dockBar, shortcutTarget, dockShortcutTargetState, dockBarsState, selectedDockItemState, propertyOpenState, eventEditTriggerState, dockFolderOpenIdState)
            )
        } else {
            dockShortcutTargetState.value = null
        }
    }

}
