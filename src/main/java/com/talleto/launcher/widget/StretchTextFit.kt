/*
 * Style transform returning a copy whose textFit is the string STRETCH.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object StretchTextFit : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(
        textFit = "STRETCH"
    )
}
