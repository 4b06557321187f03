/*
 * Update function that ignores the current dock item and always returns the widget fixed at
 * construction.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

internal class DockItemWidgetReplacement(
    private val newWidget: WidgetData
) : (WidgetData) -> WidgetData {
    override fun invoke(it: WidgetData): WidgetData = newWidget
}
