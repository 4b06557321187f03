package com.talleto.launcher.dock

import com.talleto.launcher.data.WidgetStyle

internal class WidgetStyleRadiusAction(
    private val dp: Float,
    private val px: Float,
) : (WidgetStyle) -> WidgetStyle {
    // At the top of the slider range the shape switches to a full circle.
    override fun invoke(s: WidgetStyle): WidgetStyle =
        if (dp >= 95.5f) s.copy(circle = true)
        else s.copy(cornerRadius = px, circle = false)
}
