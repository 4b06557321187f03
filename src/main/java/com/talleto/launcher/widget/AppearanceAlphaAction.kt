/*
 * Slider callback that hands a float, wrapped in AppearanceAlphaSet, to appearancePageUpdate with
 * the captured style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceAlphaAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(v: Float) = appearancePageUpdate(onStyle, style, AppearanceAlphaSet(v))
}
