/*
 * Boolean callback that passes textPageUpdate a transform copying the style with spaceToggle set
 * to the received value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class TextPageToggleLambda(private val onUpdate: (WidgetData) -> Unit, private val widget: WidgetData, private val style: WidgetStyle) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = textPageUpdate(onUpdate, widget, style) { style -> style.copy(spaceToggle = it) }
}
