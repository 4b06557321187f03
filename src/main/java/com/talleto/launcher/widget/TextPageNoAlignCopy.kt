/*
 * Clears textAlign to null, which the align row treats as left.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object TextPageNoAlignCopy : (WidgetStyle) -> WidgetStyle {
    override fun invoke(it: WidgetStyle) = it.copy(textAlign = null)
}
