/*
 * Copies the style with textPos replaced by the held value; a null value clears it.
 */
package com.talleto.launcher.widget

/** 文字页：将 textPos 设为所选位置的样式变更。 */
internal class TextPageChipStyle(
    private val textPos: String?,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(textPos = textPos)
}
