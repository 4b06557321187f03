/*
 * Copies a widget, replacing only pinXRatio and pinYRatio with the stored ratios.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

internal class WidgetRatioUpdate(private val xRatio: Float, private val yRatio: Float) : (WidgetData) -> WidgetData {
    override fun invoke(it: WidgetData) = it.copy(pinXRatio = xRatio, pinYRatio = yRatio)
}
