/*
 * Adapts a single-float slider callback to menuResize by holding Density, the host View, the
 * viewport and selection states and the dock-bar and widget lists.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

// Forwards the first slider's value to menuResize; the second size argument is left null.
internal class MenuResizeFirstCallback(
    private val density: Density,
    private val view: View,
    private val selectedBarIdDelegate: MutableState<String?>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val selectedIdDelegate: MutableState<String?>,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val viewport: MutableState<ViewportState>,
    private val selectedChildIdDelegate: MutableState<String?>,
    private val selectedDockItemDelegate: MutableState<String?>
) : (Float) -> Unit {
    /**
     * Holders rather than values are passed, so menuResize reads the selection and lists as they
     * stand when the slider moves.
     */
    override fun invoke(newSize: Float) {
        // Example: a slider value of 48f becomes menuResize(..., 48f, null), whereas the
        // second-slider callback sends (..., null, 48f) for the same value.
        menuResize(
            density, view, selectedBarIdDelegate,
            dockBarsDelegate, selectedIdDelegate, widgetsDelegate, viewport, selectedChildIdDelegate,
            selectedDockItemDelegate, newSize, null
        )
    }
}
