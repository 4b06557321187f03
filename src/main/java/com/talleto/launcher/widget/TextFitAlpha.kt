/*
 * Style transform that sets borderWidth to 0.3 when v is true, otherwise 0.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal class TextFitAlpha(
    private val v: Boolean,
) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(
        borderWidth = if (v) 0.3f else 0f
    )
}
