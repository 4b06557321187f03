/*
 * Function object that maps a dock bar to the list of widgets in its items.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

internal object SelectedDockWidgetItemSelector : (DockBarData) -> List<WidgetData> {
    override fun invoke(it: DockBarData): List<WidgetData> = it.items
}
