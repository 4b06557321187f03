/*
 * Style transform that copies its input with gradient set to the captured GradientSpec; all other
 * fields are kept.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class GradientSpecStyle(private val ng: GradientSpec) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(gradient = ng)
}
