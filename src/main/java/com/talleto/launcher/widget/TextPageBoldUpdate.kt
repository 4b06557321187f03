/*
 * Callback that passes onUpdate, widget and style to textPageUpdate, along with a style edit that
 * sets bold to the received boolean.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class TextPageBoldUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val style: WidgetStyle,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) = textPageUpdate(onUpdate, widget, style) { s -> s.copy(bold = it) }
}
