package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

// Forwards the second slider's value to menuResize; the first size argument is left null.
internal class MenuResizeSecondCallback(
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
     * Delegates the second-slider drag invocation to the top-level menuResize function, passing all captured state.
     */
    override fun invoke(newSize: Float) {
        // This mirrors MenuResizeFirstCallback: the first size is always null and newSize goes
        // second. Four MutableState<String?> arguments share a type, so keep their order matching
        // menuResize.
        menuResize(
            density, view, selectedBarIdDelegate,
            dockBarsDelegate, selectedIdDelegate, widgetsDelegate, viewport, selectedChildIdDelegate,
            selectedDockItemDelegate, null, newSize
        )
    }
}
