/*
 * No-argument click action for the radial chip: passes onStyle, style and a RadialGradientStyle of
 * grad to appearancePageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class RadialGradientAction(
    private val grad: GradientSpec,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        appearancePageUpdate(onStyle, style, RadialGradientStyle(grad))
    }
}
