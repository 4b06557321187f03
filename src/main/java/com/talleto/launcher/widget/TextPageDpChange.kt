/*
 * Converts a dp value to pixels and hands a corner-radius change to textPageUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.unit.dp

/** 文字页：dp 数值回调，换算为像素后经 textPageUpdate 写入 cornerRadiusPx。 */
internal class TextPageDpChange(
    private val density: androidx.compose.ui.unit.Density,
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : (Float) -> Unit {
    override fun invoke(dp: Float) {
        // Scales by the density: for example, 8 dp at density 2 gives 16 px.
        val px = with(density) { dp.dp.toPx() }
        textPageUpdate(onUpdate, widget, style, TextPagePxStyle(px))
    }
}
