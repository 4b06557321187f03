/*
 * Converts a width in dp to pixels using the given density and stores the result as widthPx.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData

internal class WidthPxAction(
    private val density: Density,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : (Float) -> Unit {
    override fun invoke(dp: Float) {
        // At density 3, for example, 100 dp becomes 300 px.
        val px = with(density) { dp.dp.toPx() }
        onUpdate(bar.copy(widthPx = px))
    }
}
