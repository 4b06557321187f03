/*
 * Returns an empty widget list for any string, ignoring the argument.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

internal object EmptyWidgetsFor : (String) -> List<WidgetData> {
    override fun invoke(it: String): List<WidgetData> = emptyList()
}
