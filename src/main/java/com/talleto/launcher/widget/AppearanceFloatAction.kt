/*
 * Slider callback that hands a float to appearancePageUpdate as the new bgPatternScale of the
 * captured style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceFloatAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(v: Float) = appearancePageUpdate(onStyle, style, AppearanceFloatSet(v))
}
