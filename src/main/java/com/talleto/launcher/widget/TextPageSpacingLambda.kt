/*
 * Float callback that wraps each received value in a new TextPageSpacingCopy, which sets
 * iconTextGap, and hands it to textPageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class TextPageSpacingLambda(private val onUpdate: (WidgetData) -> Unit, private val widget: WidgetData, private val style: WidgetStyle) : (Float) -> Unit {
    override fun invoke(it: Float) = textPageUpdate(onUpdate, widget, style, TextPageSpacingCopy(it))
}
