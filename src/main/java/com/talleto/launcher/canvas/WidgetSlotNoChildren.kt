/*
 * Maps any widget id to an empty list of WidgetData.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private object WidgetSlotNoChildren : (String) -> List<WidgetData> {
    override fun invoke(id: String): List<WidgetData> = emptyList()
}
