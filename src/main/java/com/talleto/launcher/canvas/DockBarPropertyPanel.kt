/*
 * Shows the dock bar property sheet as an animated overlay whenever a bar id is selected, sliding
 * and fading it in over 280 ms and out over 220 ms. The selected id decides visibility. The bar
 * itself is looked up in the dock bar list on each composition and copied into a remembered
 * holder, so the sheet still has a bar to draw while it animates out after the id is cleared.
 * Every shared state, the undo stack and that holder go to DockBarPropertySheetVisibility, which
 * wraps the sheet in a scrim and passes them on to DockBarPropertySheetBody.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class DockBarPropertyPanel(
    private val dockBars: MutableState<List<DockBarData>>,
    private val barPropertyId: MutableState<String?>,
    private val launchImagePicker: ((String) -> Unit) -> Unit,
    private val widgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Last bar found for the selected id, kept while the sheet is visible
        val barSheetBar = remember { mutableStateOf<DockBarData?>(null) }
        val currentBar = dockBars.value
            .firstOrNull { it.id == barPropertyId.value }
        // Only a found bar overwrites the holder. A failed lookup leaves the previous bar in
        // place, which is what the exit animation and the body's fallback then read.
        currentBar?.let { barSheetBar.value = it }
        // Visibility depends on the id alone, so an id that matches no bar still shows the sheet,
        // drawing the cached bar if there is one.
        val barPropertyVisible = barPropertyId.value != null
        val barPropertyEnter = slideInVertically(
            animationSpec = tween(280),
            initialOffsetY = DockBarIdentityFirst
        ) + fadeIn(animationSpec = tween(280))
        val barPropertyExit = slideOutVertically(
            animationSpec = tween(220),
            targetOffsetY = DockBarIdentitySecond
        ) + fadeOut(animationSpec = tween(220))
        AnimatedVisibility(
            visible = barPropertyVisible,
            modifier = Modifier.fillMaxSize(),
            enter = barPropertyEnter,
            exit = barPropertyExit,
            content = {
                DockBarPropertySheetVisibility(
                    barPropertyId, dockBars, barSheetBar,
                    launchImagePicker, widgets, recycleBin,
                    undoRedo, canUndo, canRedo
                ).invoke(this)
            }
        )
    }
}
