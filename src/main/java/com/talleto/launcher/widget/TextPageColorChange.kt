package com.talleto.launcher.widget

/** 文字页：颜色回调，经 textPageUpdate 写入 textColor。 */
internal class TextPageColorChange(
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : (Long?) -> Unit {
    override fun invoke(color: Long?) {
        // Passing null resets color to white, because TextPageColorStyle substitutes 0xFFFFFFFFL;
        // the text colour is never cleared.
        textPageUpdate(onUpdate, widget, style, TextPageColorStyle(color))
    }
}
