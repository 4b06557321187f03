/*
 * Copies the style with textPos set to the held value, null included, leaving all other fields
 * unchanged.
 */
package com.talleto.launcher.widget

/** 文字页：将 textPos 设为 f 的样式变更。 */
internal class TextPageStringStyle(
    private val f: String?,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(textPos = f)
}
