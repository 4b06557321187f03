/*
 * Binds one dock bar to a widget tap callback, so each tapped widget is reported together with the
 * bar that holds it.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

private class DockBarWidgetTapHandler(
    private val onItemTap: (DockBarData, WidgetData) -> Unit,
    private val bar: DockBarData,
) : (WidgetData) -> Unit {
    override fun invoke(widget: WidgetData) {
        onItemTap(bar, widget)
    }
}
