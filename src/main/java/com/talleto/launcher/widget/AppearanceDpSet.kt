/*
 * Style transform that copies the style with patternGapPx set to an already converted pixel value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearanceDpSet(private val px: Float) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(patternGapPx = px)
}
