/*
 * Button callback that runs AppearanceStyleReset through appearancePageUpdate, clearing bgImage on
 * the captured style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceStyleResetAction(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : () -> Unit {
    override fun invoke() = appearancePageUpdate(onStyle, style, AppearanceStyleReset)
}
