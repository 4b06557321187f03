/*
 * Click handler for the left chip: passes the textAlign-clearing copy to textPageUpdate with its
 * captured callback, widget and style.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class TextPageNoAlignAction(private val onUpdate: (WidgetData) -> Unit, private val widget: WidgetData, private val style: WidgetStyle) : () -> Unit {
    override fun invoke() = textPageUpdate(onUpdate, widget, style, TextPageNoAlignCopy)
}
