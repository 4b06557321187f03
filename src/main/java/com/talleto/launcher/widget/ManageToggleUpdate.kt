/*
 * Switch callback that sends onUpdate a copy of the widget with enabled set to the new checked
 * value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class ManageToggleUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        onUpdate(widget.copy(enabled = checked))
    }
}
