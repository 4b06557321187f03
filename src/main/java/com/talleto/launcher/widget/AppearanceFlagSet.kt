/*
 * Style transform that copies the style with usePixelFont set to v.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceFlagSet(private val v: Boolean) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(usePixelFont = v)
}
