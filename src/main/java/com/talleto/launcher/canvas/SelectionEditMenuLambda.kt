/*
 * Decides on each composition whether to draw the edit menu for the current selection, and draws
 * it when so. invoke first resolves the selected item in priority order: dock item, then shape
 * child, then top-level widget. It also resolves an optional selected dock bar. It then checks a
 * long list of shared flags and ids for other active overlays or gestures. Only when all are idle
 * does it hand the holders to SelectionEditMenuContent inside a full-size BoxWithConstraints.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * Holds references to state owned elsewhere rather than copies, so reading their values inside
 * invoke ties this menu's recomposition to changes in any of them.
 */
internal class SelectionEditMenuLambda(
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val selectedChildId: MutableState<String?>,
    private val widgets: MutableState<List<WidgetData>>,
    private val selectedId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val propertyOpen: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val alignMenuOpen: MutableState<Boolean>,
    private val placement: MutableState<PlacementPayload?>,
    private val pasteSourceId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val marquee: MutableState<MarqueeRect?>,
    private val repoOpen: MutableState<Boolean>,
    private val drawerOpen: MutableState<Boolean>,
    private val shortcutMenuId: MutableState<String?>,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val gestureEditSlot: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val dockPickerBarId: MutableState<String?>,
    private val barPropertyId: MutableState<String?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val portalPickForId: MutableState<String?>,
    private val portalActiveId: MutableState<String?>,
    private val resizingId: MutableState<String?>,
    private val dockLayoutActive: MutableState<Boolean>,
    private val draggingIds: MutableState<Set<String>>,
    private val viewport: MutableState<ViewportState>,
    private val density: Density,
    private val editMenuStepDp: MutableState<Float>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val view: View,
    private val context: Context
) {
    /** Shows the edit menu for the selected item or dock bar while no other sheet, menu or gesture is active. */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // A dock item selection wins over a child selection, which wins over a plain selectedId.
        // For example, if selectedDockItem and selectedId are both set, only the dock bars are
        // searched and selectedId is ignored.
        val sel = if (selectedDockItem.value != null) {
            // Searches items across all dock bars lazily and stops at the first id match, giving
            // null when the id matches nothing.
            dockBars.value.asSequence().flatMap { it.items }.firstOrNull { it.id == selectedDockItem.value }
        } else if (selectedChildId.value != null) {
            // Only widgets with a non-null parentShapeId match. A selectedChildId naming a
            // top-level widget therefore yields null instead of falling through to selectedId.
            widgets.value.find { it.id == selectedChildId.value && it.parentShapeId != null }
        } else {
            if (selectedId.value != null) widgets.value.find { it.id == selectedId.value } else null
        }
        // The bar is resolved independently of sel, so a selected bar alone can open the menu, and
        // both can be non-null at once.
        val selectedBar = selectedBarId.value?.let { id -> dockBars.value.find { it.id == id } }
        // The menu needs edit mode and something selected, with every other listed state idle. Any
        // single open flag, non-null id, non-empty set or pending placement hides it.
        if (editMode.value && (sel != null || selectedBar != null) && !propertyOpen.value && !multiSelectMode.value && batchSelectedIds.value.isEmpty() && !alignMenuOpen.value && placement.value == null && pasteSourceId.value == null && openFolderId.value == null && marquee.value == null && !settingsOpen.value && !repoOpen.value && !drawerOpen.value && shortcutMenuId.value == null && dockShortcutTarget.value == null && gestureEditSlot.value == null && eventEditTrigger.value == null && dockPickerBarId.value == null && barPropertyId.value == null && shapeChildPickerFor.value == null && !recycleOpen.value && portalPickForId.value == null && portalActiveId.value == null && resizingId.value == null && !dockLayoutActive.value && draggingIds.value.isEmpty()) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Passes the state holders themselves rather than their current values, alongside
                // the resolved sel and selectedBar.
                SelectionEditMenuContent(viewport, selectedBar, density, sel, editMenuStepDp, selectedDockItem, dockBars, selectedChildId, widgets, selectedId, recycleBin, undoRedo, canUndo, canRedo, view, selectedBarId, context, pasteSourceId, alignMenuOpen)
            }
        }
    }
}
