/*
 * Style transform that copies the style with bgPatternScale set to v, with no range check here.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceFloatSet(private val v: Float) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(bgPatternScale = v)
}
