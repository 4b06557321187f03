/*
 * Returns a copy of the given style with backgroundArgb replaced; a null color clears it.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class ColorStyleCopy(private val color: Long?) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle): WidgetStyle {
        return it.copy(backgroundArgb = color)
    }
}
