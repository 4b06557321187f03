/*
 * Color callback that hands a nullable color, wrapped in AppearanceColorSet, to
 * appearancePageUpdate with the captured style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceColorAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Long?) -> Unit {
    override fun invoke(c: Long?) = appearancePageUpdate(onStyle, style, AppearanceColorSet(c))
}
