/*
 * Applies a widget edited in the property panel to whichever store holds it: the dock bar list for
 * a dock item with a known bar, otherwise the canvas widget list. Both paths find the target by
 * the original widget's id and replace it wholesale.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

internal class PropertyPanelWidgetUpdate(
    private val isDockItem: Boolean,
    private val barId: String?,
    private val widget: WidgetData,
    private val dockBars: MutableState<List<DockBarData>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val view: View,
    private val viewport: MutableState<ViewportState>,
) : (WidgetData) -> Unit {
    override fun invoke(newWidget: WidgetData) {
        // A dock item whose barId is null falls through to the canvas path.
        if (isDockItem && barId != null) {
            updateDockItem(dockBars, barId, widget.id, DockItemWidgetReplacement(newWidget))
        } else {
            updateWidget(widgets, view, viewport, widget.id, WidgetReplacement(newWidget))
        }
    }
}
