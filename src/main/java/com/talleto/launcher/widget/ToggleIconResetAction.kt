/*
 * Clears the on or off toggle icon, chosen by isOn, sends the changed widget to onUpdate, then
 * calls onBack.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class ToggleIconResetAction(private val onUpdate: (WidgetData) -> Unit, private val isOn: Boolean, private val widget: WidgetData, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() { onUpdate(if (isOn) widget.copy(toggleIconOn = null) else widget.copy(toggleIconOff = null)); onBack() }
}
