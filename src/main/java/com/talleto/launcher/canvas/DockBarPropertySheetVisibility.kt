/*
 * Wraps the dock bar property sheet in a PropertySheetScrim inside the panel's animated visibility
 * content, passing all its constructor values unchanged to DockBarPropertySheetBody. The scrim's
 * dismiss callback is built from the selected id state and remembered against that holder, so
 * recompositions during the enter and exit animations reuse one instance.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.PropertySheetScrim

internal class DockBarPropertySheetVisibility(
    private val barPropertyId: MutableState<String?>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val barSheetBar: MutableState<DockBarData?>,
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        val onDismiss = remember(barPropertyId) {
            ClearBarPropertyIdAction(barPropertyId)
        }
        // The scrim's content receiver is handed to the body as its BoxScope, which the body uses
        // for bottom-centre alignment.
        PropertySheetScrim(
            onDismiss = onDismiss,
            content = {
                DockBarPropertySheetBody(
                    dockBars, barPropertyId, barSheetBar,
                    launchImagePicker, widgets, recycleBin,
                    undoRedo, canUndo, canRedo
                ).invoke(this)
            }
        )
    }
}
