/*
 * Solid-color picker callback: hands onStyle, the captured style and a ColorStyleCopy of the
 * picked value to appearancePageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// 纯色模式下选色：把选中的颜色写回样式。
internal class ColorPickHandler(private val onStyle: (WidgetStyle) -> Unit, private val style: WidgetStyle) :
    (Long?) -> Unit {
    override fun invoke(p1: Long?) {
        appearancePageUpdate(onStyle, style, ColorStyleCopy(p1))
    }
}
