/*
 * Style transform returning a copy with textFit cleared to null.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object ClearTextFit : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(
        textFit = null
    )
}
