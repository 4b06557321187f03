package com.talleto.launcher.widget

/** 文字页：位置选项点击后经 textPageUpdate 写入 textPos。 */
internal class TextPageChipClick(
    private val textPos: String?,
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        // textPos is the chip's value, stored as it is.
        textPageUpdate(onUpdate, widget, style, TextPageChipStyle(textPos))
    }
}
