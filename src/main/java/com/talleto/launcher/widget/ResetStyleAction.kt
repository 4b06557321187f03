/*
 * Callback that hands onUpdate a copy of the captured style with patternId set to null.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// 清除样式中的图案
private class ResetStyleAction(private val onUpdate: (WidgetStyle) -> Unit, private val style: WidgetStyle) : () -> Unit {

    override fun invoke() {
        onUpdate(style.copy(patternId = null))
    }
}
