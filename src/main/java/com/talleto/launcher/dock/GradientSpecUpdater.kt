/*
 * Callback that takes a new GradientSpec and hands updateStyle a GradientSpecStyle for it, along
 * with the stored onUpdate, bar and style, so the whole gradient is swapped.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class GradientSpecUpdater(
    private val onUpdate: (DockBarData) -> Unit, private val bar: DockBarData, private val style: WidgetStyle
) : (GradientSpec) -> Unit {
    override fun invoke(ng: GradientSpec) = updateStyle(onUpdate, bar, style, GradientSpecStyle(ng))
}
