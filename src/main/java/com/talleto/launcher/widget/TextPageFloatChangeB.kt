/*
 * Float callback that turns each value into an iconSize change for textPageUpdate.
 */
package com.talleto.launcher.widget

/** 文字页：数值回调，经 textPageUpdate 写入 iconSize。 */
internal class TextPageFloatChangeB(
    private val onUpdate: (com.talleto.launcher.data.WidgetData) -> Unit,
    private val widget: com.talleto.launcher.data.WidgetData,
    private val style: com.talleto.launcher.data.WidgetStyle,
) : (Float) -> Unit {
    /**
     * The value is passed on unscaled, unlike the dp-to-pixel step in TextPageDpChange.
     */
    override fun invoke(v: Float) {
        textPageUpdate(onUpdate, widget, style, TextPageFloatStyleB(v))
    }
}
