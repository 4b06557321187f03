/*
 * Style transform that copies its input with fill replaced by the captured string.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.WidgetStyle

internal class FillStyle(private val fill: String) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(fill = fill)
}
