/*
 * Resolves which dock bar the property sheet edits and wires up its close, update and delete
 * callbacks before drawing DockBarPropertySheet at the bottom centre of the enclosing box. The bar
 * comes from the live list by selected id. When the id is cleared or no longer matches, the cached
 * bar is used instead. With neither, nothing is drawn.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.DockBarPropertySheet

internal class DockBarPropertySheetBody(
    private val dockBars: MutableState<List<DockBarData>>,
    private val barPropertyId: MutableState<String?>,
    private val barSheetBar: MutableState<DockBarData?>,
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Fall back to the last shown bar when the selected one is no longer in the list
        val currentBar = dockBars.value
            .firstOrNull { it.id == barPropertyId.value }
            ?: barSheetBar.value
        currentBar?.let { bar ->
            val onDismiss = remember(barPropertyId) {
                ClearBarPropertyIdFromDockPanel(barPropertyId)
            }
            val onUpdate = remember(dockBars) {
                ReplaceDockBar(dockBars)
            }
            // Rebuilt on every composition because it captures the current bar, which changes
            // after each update.
            val onDelete = RemoveDockBarAction(
                widgets, dockBars, recycleBin, undoRedo,
                canUndo, canRedo, bar, barPropertyId
            )
            DockBarPropertySheet(
                bar = bar,
                onClose = onDismiss,
                onUpdate = onUpdate,
                onDelete = onDelete,
                launchImagePicker = launchImagePicker,
                modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
            )
        }
    }
}
