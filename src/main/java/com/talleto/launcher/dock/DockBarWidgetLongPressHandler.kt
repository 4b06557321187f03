/*
 * Binds one dock bar to a widget long-press callback, so each long-pressed widget is reported
 * together with the bar that holds it.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

private class DockBarWidgetLongPressHandler(
    private val onItemLongPress: (DockBarData, WidgetData) -> Unit,
    private val bar: DockBarData,
) : (WidgetData) -> Unit {
    override fun invoke(widget: WidgetData) {
        onItemLongPress(bar, widget)
    }
}
