package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

/**
 * Sets only iconTextGap to the captured value; copy keeps other fields.
 */
internal class TextPageSpacingCopy(private val v: Float) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(iconTextGap = v)
}
