package com.talleto.launcher.widget

/** 文字页：将 iconTextGap（图标文字间距）设为 v 的样式变更。 */
internal class TextPageFloatStyleC(
    private val v: Float,
) : (com.talleto.launcher.data.WidgetStyle) -> com.talleto.launcher.data.WidgetStyle {
    /**
     * Only iconTextGap changes; copy keeps every other style field as given.
     */
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle) =
        it.copy(iconTextGap = v)
}
