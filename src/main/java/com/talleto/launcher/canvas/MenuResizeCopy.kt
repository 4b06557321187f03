/*
 * Copies a widget with x, y, width and height zeroed, keeping all other fields.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private object MenuResizeCopy : (WidgetData) -> WidgetData {
    override fun invoke(it: WidgetData): WidgetData = it.copy(x = 0f, y = 0f, width = 0f, height = 0f)
}
