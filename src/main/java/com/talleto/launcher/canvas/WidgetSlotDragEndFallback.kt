/*
 * A no-argument action that reports this widget's id to onWidgetDragEnd.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

private class WidgetSlotDragEndFallback(
    private val onWidgetDragEnd: (String) -> Unit,
    private val widget: WidgetData,
) : () -> Unit {
    override fun invoke() {
        onWidgetDragEnd(widget.id)
    }
}
