/*
 * Adapts a two-float callback to menuNudge by holding the host View, Density, the viewport state,
 * the bar, widget, child and dock-item selection states and the dock-bar and widget lists, then
 * passing them with the offsets on each call.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

// Forwards the menu's nudge offsets (dx, dy) to menuNudge with the captured state.
internal class MenuNudgeCallback(
    private val view: View,
    private val viewport: MutableState<ViewportState>,
    private val selectedBarIdDelegate: MutableState<String?>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val density: Density,
    private val selectedIdDelegate: MutableState<String?>,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val selectedChildIdDelegate: MutableState<String?>,
    private val selectedDockItemDelegate: MutableState<String?>
) : (Float, Float) -> Unit {
    override fun invoke(dx: Float, dy: Float) {
        // The offsets follow the nine captured values, with dx before dy, matching the order
        // menuNudge takes.
        menuNudge(
            view, viewport, selectedBarIdDelegate,
            dockBarsDelegate, density, selectedIdDelegate, widgetsDelegate, selectedChildIdDelegate,
            selectedDockItemDelegate, dx, dy
        )
    }
}
