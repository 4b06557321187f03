/*
 * Returns a lambda that reads both lists fresh on each call, in the pair shape LayoutLoadedSaver
 * takes.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

internal fun WidgetsAndDockBarsPair(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
): () -> Pair<List<WidgetData>, List<DockBarData>> = {
    widgets.value to dockBars.value
}
