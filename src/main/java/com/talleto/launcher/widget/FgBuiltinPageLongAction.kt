/*
 * Hands onStyle a style copy with fgBuiltinColor replaced by the given color, null included.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

private class FgBuiltinPageLongAction(private val onStyle: (WidgetStyle) -> Unit, private val style: WidgetStyle) : (Long?) -> Unit {
    override fun invoke(color: Long?) {
        onStyle(style.copy(fgBuiltinColor = color))
    }
}
