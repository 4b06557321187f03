/*
 * Sets the style's gradient to the captured grad with kind "RADIAL", keeping grad's other fields
 * such as its colors.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class RadialGradientStyle(private val grad: GradientSpec) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle): WidgetStyle {
        return it.copy(gradient = grad.copy(kind = "RADIAL"))
    }
}
