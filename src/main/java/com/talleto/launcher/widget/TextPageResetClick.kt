/*
 * Click handler that sends TextPageResetStyle to textPageUpdate, clearing textPos so that
 * TextPageChipRow falls back to its per-type default position.
 */
package com.talleto.launcher.widget

/** 文字页：点击后经 textPageUpdate 重置 textPos。 */
internal class TextPageResetClick(
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        textPageUpdate(onUpdate, widget, style, TextPageResetStyle)
    }
}
