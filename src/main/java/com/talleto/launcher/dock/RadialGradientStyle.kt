/*
 * Style transform that sets the gradient to the captured grad with kind forced to "RADIAL"; the
 * input's own gradient is never read.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class RadialGradientStyle(private val grad: GradientSpec) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(gradient = grad.copy(kind = "RADIAL"))
}
