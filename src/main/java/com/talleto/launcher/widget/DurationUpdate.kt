/*
 * Nullable Long callback that copies the captured widget with duration replaced, null included,
 * and passes it to onUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class DurationUpdate(
        private val onUpdate: (WidgetData) -> Unit,
        private val widget: WidgetData,
) : (Long?) -> Unit {
    override fun invoke(duration: Long?) {
        onUpdate(widget.copy(duration = duration))
    }
}
