/*
 * Click handler that stores the chosen running-app window, in minutes, into taskbarWindowMin
 * through onUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

internal class TaskbarWindowClick(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val minutes: Int
): Function0<Unit> {
    override fun invoke() {
        onUpdate(widget.copy(taskbarWindowMin = minutes))
    }

}
