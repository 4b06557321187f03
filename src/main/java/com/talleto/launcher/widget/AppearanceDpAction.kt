/*
 * Converts a dp slider value to pixels with the captured Density (8 dp at density 2.0 gives 16 px)
 * and hands it to appearancePageUpdate as patternGapPx.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceDpAction(
    private val density: Density,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(dp: Float) =
        appearancePageUpdate(onStyle, style, AppearanceDpSet(with(density) { Dp(dp).toPx() }))
}
