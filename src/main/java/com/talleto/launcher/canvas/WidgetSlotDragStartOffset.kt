/*
 * Drag-start adapter that takes an offset; it drops the offset and reports only this widget's id.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.data.WidgetData

private class WidgetSlotDragStartOffset(
    private val onWidgetDragStart: (String) -> Unit,
    private val widget: WidgetData,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onWidgetDragStart(widget.id)
    }
}
