package com.talleto.launcher.dock

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class EndColorStyle(private val grad: GradientSpec, private val c: Long?) : (WidgetStyle) -> WidgetStyle {
    /**
     * Built from the captured grad, so s.gradient is ignored; a null c keeps its end colour.
     */
    override fun invoke(s: WidgetStyle) = s.copy(gradient = grad.copy(endColor = c ?: grad.endColor))
}
