/*
 * Turns each toggle change into a copy of widget with positionTrack set, and passes it to
 * onUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

class PositionToggleChange(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onUpdate(widget.copy(positionTrack = it))
}
