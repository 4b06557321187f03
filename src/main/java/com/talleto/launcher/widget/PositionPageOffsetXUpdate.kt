/*
 * Callback that converts a dp amount to pixels and reports a copy of the widget with that offsetX.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.talleto.launcher.data.WidgetData

internal class PositionPageOffsetXUpdate(
    private val density: Density,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : Function1<Float, Unit> {
    override fun invoke(it: Float) {
        // With a density of 2, an input of 10 dp stores 20 px.
        onUpdate(widget.copy(offsetX = with(density) { Dp(it).toPx() }))
    }
}
