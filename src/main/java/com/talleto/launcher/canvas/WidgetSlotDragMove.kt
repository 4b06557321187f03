/*
 * Adapts a drag callback that receives a pointer change and an offset: it consumes the change,
 * then reports the widget id and the offset.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.talleto.launcher.data.WidgetData

private class WidgetSlotDragMove(
    private val onWidgetDrag: (String, Offset) -> Unit,
    private val widget: WidgetData,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        onWidgetDrag(widget.id, offset)
    }
}
