/*
 * No-argument click callback, used by GradientKindRow for its linear chip; each call hands
 * updateStyle a LinearGradientStyle built from the captured grad.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class LinearGradientUpdater(
    private val grad: GradientSpec, private val onUpdate: (DockBarData) -> Unit, private val bar: DockBarData,
    private val style: WidgetStyle
) : () -> Unit {
    override fun invoke() = updateStyle(onUpdate, bar, style, LinearGradientStyle(grad))
}
