/*
 * Boolean callback that reports a copy of the held widget with hasSchedule set to the given value.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class SetWidgetFlag(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        val value = p1
        onUpdate(
            widget.copy(
                hasSchedule = value
            )
        )
    }
}
