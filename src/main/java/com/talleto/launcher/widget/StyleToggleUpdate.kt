/*
 * Boolean callback that passes onUpdate, widget and style to updateTextPage with a transform that
 * sets enabled on the value it receives.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle

internal class StyleToggleUpdate(
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
        private val style: WidgetStyle,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        updateTextPage(onUpdate, widget, style) { it.copy(enabled = enabled) }
    }
}
