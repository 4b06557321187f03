/*
 * Style transform returning a copy with textAlign set to "CENTER".
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object TextPageCenterAlignCopy : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(textAlign = "CENTER")
}
