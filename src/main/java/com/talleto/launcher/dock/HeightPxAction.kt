/*
 * Takes a height in dp, converts it to pixels with the given density, and stores the result as
 * heightPx.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData

internal class HeightPxAction(
    private val density: Density,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : (Float) -> Unit {
    override fun invoke(dp: Float) {
        // At density 2, for example, 48 dp becomes 96 px.
        val px = with(density) { dp.dp.toPx() }
        onUpdate(bar.copy(heightPx = px))
    }
}
