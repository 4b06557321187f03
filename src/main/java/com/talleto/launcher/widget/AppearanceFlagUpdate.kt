package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

/**
 * Switch handler of the appearance page that sets the outline flag.
 */
@Suppress("unused")
internal class AppearanceFlagUpdate(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : ((Boolean) -> Unit) {
    override fun invoke(p1: Boolean) {

        // Only the outline field changes; every other field is copied from the current style.
        appearancePageUpdate(onStyle, style) { s ->
            s.copy(outline = p1)
        }
    }
}
