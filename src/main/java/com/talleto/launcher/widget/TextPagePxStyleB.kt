/*
 * Copies the style with innerPaddingPx set to the held value, stored as given with no scaling
 * applied.
 */
package com.talleto.launcher.widget

/** 文字页：将 innerPaddingPx 设为 px 的样式变更。 */
internal class TextPagePxStyleB(
    private val px: Float,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(s: com.talleto.launcher.data.WidgetStyle) =
        s.copy(innerPaddingPx = px)
}
