/*
 * Copies the style with cornerRadiusPx set to the held value, which TextPageDpChange supplies in
 * pixels.
 */
package com.talleto.launcher.widget

/** 文字页：将 cornerRadiusPx 设为 px 的样式变更。 */
internal class TextPagePxStyle(
    private val px: Float,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(s: com.talleto.launcher.data.WidgetStyle) =
        s.copy(cornerRadiusPx = px)
}
