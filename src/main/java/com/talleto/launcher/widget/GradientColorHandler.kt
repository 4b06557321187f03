/*
 * First-gradient-color picker callback: passes onStyle, style and a GradientColorStyle of grad and
 * the picked value to appearancePageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class GradientColorHandler(
    private val grad: GradientSpec,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Long?) -> Unit {
    override fun invoke(p1: Long?) {
        appearancePageUpdate(onStyle, style, GradientColorStyle(grad, p1))
    }
}
