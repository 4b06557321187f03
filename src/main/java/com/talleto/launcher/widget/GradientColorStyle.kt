/*
 * Sets the style's gradient to the captured grad with colorA replaced; a null color throws at c!!.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class GradientColorStyle(private val grad: GradientSpec, private val c: Long?) :
    (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle): WidgetStyle {
        return it.copy(gradient = grad.copy(colorA = c!!))
    }
}
