/*
 * Nullable Long callback that reports a widget copy with alarmTriggerAt replaced; passing null
 * clears it.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class SetWidgetLong(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : (Long?) -> Unit {
    override fun invoke(p1: Long?) {
        val i = p1
        onUpdate(
            widget.copy(
                alarmTriggerAt = i
            )
        )
    }
}
