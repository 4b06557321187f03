/*
 * Receives a whole edited GradientSpec and passes onStyle, style and a GradientSpecStyle wrapping
 * it to appearancePageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

// 用编辑后的渐变整体替换样式中的渐变。
internal class GradientSpecHandler(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (GradientSpec) -> Unit {
    override fun invoke(p1: GradientSpec) {
        appearancePageUpdate(onStyle, style, GradientSpecStyle(p1))
    }
}
