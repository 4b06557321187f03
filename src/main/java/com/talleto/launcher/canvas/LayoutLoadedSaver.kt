/*
 * Saves a widget and dock-bar pair through LayoutRepository as a CanvasLayout after a 500 ms wait.
 * It does nothing until the layout-loaded flag is true.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class LayoutLoadedSaver(
    private val layoutLoaded: MutableState<Boolean>,
    private val context: Context,
) : suspend (Pair<List<WidgetData>, List<DockBarData>>) -> Unit {
    override suspend fun invoke(pair: Pair<List<WidgetData>, List<DockBarData>>) {
        val (widgets, dockBars) = pair
        // The flag is read once before the wait, so a change during the delay does not stop this
        // save.
        val currentLayoutLoaded = layoutLoaded.value
        // Nothing is saved until the stored layout has been loaded.
        if (!currentLayoutLoaded) return
        // The delay is cancellable, so a caller that restarts this on every new pair writes only
        // once edits pause for 500 ms.
        delay(500)
        // The save runs on Dispatchers.IO, not on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            LayoutRepository.saveLayout(context, CanvasLayout(2, widgets, dockBars))
        }
    }
}
