/*
 * Style transform that ignores its input and always returns the captured style.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.WidgetStyle

internal class ConstantStyle(private val s: WidgetStyle) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(style: WidgetStyle) = s
}
