/*
 * Zero-argument callback that passes onUpdate, widget and style to textPageUpdate, along with a
 * style edit that sets the fixed mode string.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class TextPageModeUpdate(
    private val mode: String,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val style: WidgetStyle,
) : Function0<Unit> {
    override fun invoke() = textPageUpdate(onUpdate, widget, style) { s -> s.copy(mode = mode) }
}
