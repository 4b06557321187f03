/*
 * Zero-argument click handler that passes the callback, widget, current style and the ClearTextFit
 * transform to textPageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class ClearTextFitUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val style: WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        textPageUpdate(onUpdate, widget, style, ClearTextFit)
    }
}
