/*
 * Boolean callback that copies the captured widget with enabled replaced and passes the copy to
 * onUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class BooleanFieldUpdate(
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onUpdate(widget.copy(enabled = enabled))
    }
}
