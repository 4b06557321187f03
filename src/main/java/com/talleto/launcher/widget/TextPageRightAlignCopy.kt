/*
 * Style transform returning a copy with textAlign set to "RIGHT".
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object TextPageRightAlignCopy : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(textAlign = "RIGHT")
}
