/*
 * Slider callback that reads the value as dp, converts it to pixels with the captured density and
 * applies it through updateTextPage.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class WidthSliderUpdate(
        private val density: Density,
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
        private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // At density 2, a value of 10f becomes 20 px.
        val px = with(density) { value.dp.toPx() }
        updateTextPage(onUpdate, widget, style, DensityPxUpdate(px))
    }
}
