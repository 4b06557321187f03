/*
 * Converts a dp radius to pixels and applies it to the bar's style through updateStyle with a
 * WidgetStyleRadiusAction.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

internal class RadiusAction(
    private val density: Density,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(dp: Float) {
        // Both values are passed on: dp decides whether the shape becomes a circle, and px becomes
        // cornerRadius.
        val px = with(density) { dp.dp.toPx() }
        updateStyle(onUpdate, bar, style, WidgetStyleRadiusAction(dp, px))
    }
}
