/*
 * Treats each received Float as dp and converts it to pixels with the density captured at
 * construction, then hands the result to updateStyle as a DockBarPxStyleUpdate.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

private class DockBarSizeListener(
    private val density: Density,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle
) : (Float) -> Unit {
    /**
     * Example: at density 2.0, an input of 24f becomes 48f pixels before it reaches
     * DockBarPxStyleUpdate.
     */
    override fun invoke(it: Float) =
        updateStyle(onUpdate, bar, style, DockBarPxStyleUpdate(with(density) { it.dp.toPx() }))
}
