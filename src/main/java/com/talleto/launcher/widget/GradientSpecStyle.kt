/*
 * Returns a copy of the given style whose gradient is spec, unchanged; all other fields are kept.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class GradientSpecStyle(private val spec: GradientSpec) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle): WidgetStyle {
        return it.copy(gradient = spec)
    }
}
