package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

/**
 * Switch handler of the appearance page that sets the shadow flag.
 */
@Suppress("unused")
internal class AppearanceToggleUpdate(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : ((Boolean) -> Unit) {
    override fun invoke(p1: Boolean) {

        // Only the shadow field changes; every other field is copied from the current style.
        appearancePageUpdate(onStyle, style) { s ->
            s.copy(shadow = p1)
        }
    }
}
