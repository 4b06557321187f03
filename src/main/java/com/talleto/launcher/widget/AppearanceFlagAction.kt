/*
 * Switch callback that hands the Boolean, wrapped in AppearanceFlagSet, to appearancePageUpdate
 * with the captured style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceFlagAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = appearancePageUpdate(onStyle, style, AppearanceFlagSet(v))
}
