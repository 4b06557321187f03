/*
 * Copies the style with textColor from the held value; null falls back to white, so textColor is
 * never left null.
 */
package com.talleto.launcher.widget

/** 文字页：设置文字颜色的样式变更，null 时取白色 0xFFFFFFFF。 */
internal class TextPageColorStyle(
    private val color: Long?,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(textColor = color ?: 0xFFFFFFFFL)
}
