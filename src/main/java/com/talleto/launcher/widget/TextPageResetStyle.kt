/*
 * After textPos is cleared, TextPageChipRow shows BOTTOM for toggle tiles and RIGHT for all other
 * types.
 */
package com.talleto.launcher.widget

/** 文字页：将 textPos 重置为 null 的样式变更。 */
internal object TextPageResetStyle : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(textPos = null)
}
