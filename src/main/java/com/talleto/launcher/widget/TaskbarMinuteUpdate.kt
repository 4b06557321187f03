/*
 * Callable object that, when invoked, passes onUpdate a widget copy with windowThresholdMin set to
 * minutes.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

private class TaskbarMinuteUpdate(private val onUpdate: (WidgetData) -> Unit, private val widget: WidgetData, private val minutes: Int) : () -> Unit {
    override operator fun invoke() {
        onUpdate(widget.copy(windowThresholdMin = minutes))
    }
}
