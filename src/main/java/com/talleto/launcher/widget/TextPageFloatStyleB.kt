/*
 * Copies the style with iconSize set to the held value; every other field stays as given.
 */
package com.talleto.launcher.widget

/** 文字页：将 iconSize 设为 v 的样式变更。 */
internal class TextPageFloatStyleB(
    private val v: Float,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(iconSize = v)
}
