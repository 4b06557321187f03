/*
 * Converts through the Density captured at construction and hands the pixel value to
 * appearancePageUpdate as bgPatternTileWidthPx, so 24 dp at density 3.0 becomes 72 px.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.talleto.launcher.data.WidgetStyle

// Dp slider value → px.
internal class AppearancePxAction(
    private val density: Density,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(dp: Float) =
        appearancePageUpdate(onStyle, style, AppearancePxSet(with(density) { Dp(dp).toPx() }))
}
