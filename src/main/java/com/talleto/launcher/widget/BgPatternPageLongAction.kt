/*
 * Hands onStyle a style copy with bgPatternColor replaced by the given color, null included.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

private class BgPatternPageLongAction(private val onStyle: (WidgetStyle) -> Unit, private val style: WidgetStyle) : (Long?) -> Unit {
    override fun invoke(color: Long?) {
        onStyle(style.copy(bgPatternColor = color))
    }
}
