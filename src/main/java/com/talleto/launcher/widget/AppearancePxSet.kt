/*
 * Style transform that copies the style with bgPatternTileWidthPx set to the pixel width.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class AppearancePxSet(private val px: Float) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(bgPatternTileWidthPx = px)
}
