/*
 * Style transform that returns a copy of the style with patternTint replaced by v.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceAlphaSet(private val v: Float) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(patternTint = v)
}
