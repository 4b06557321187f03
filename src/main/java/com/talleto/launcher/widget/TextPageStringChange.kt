/*
 * Click handler that passes a TextPageStringStyle for the held value to textPageUpdate; like
 * TextPageChipClick, it sets textPos, and a null value clears it.
 */
package com.talleto.launcher.widget

/** 文字页：点击后经 textPageUpdate 将 textPos 设为 f。 */
internal class TextPageStringChange(
    private val f: String?,
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        textPageUpdate(onUpdate, widget, style, TextPageStringStyle(f))
    }
}
