/*
 * Boolean callback that sets batteryEnabled, not enabled, on a copy of the captured widget and
 * hands it to onUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class FlagToggleUpdate(
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onUpdate(widget.copy(batteryEnabled = enabled))
    }
}
