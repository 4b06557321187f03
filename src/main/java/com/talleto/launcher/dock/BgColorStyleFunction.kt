/*
 * Style transform that replaces only the background color; a null color clears it.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.WidgetStyle

internal class BgColorStyleFunction(
    private val color: Long?,
) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle): WidgetStyle = it.copy(bgColor = color)
}
