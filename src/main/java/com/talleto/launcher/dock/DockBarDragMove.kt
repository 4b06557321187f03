/*
 * Drag-move handler for the dock bar: it consumes each pointer change and adds the drag delta to
 * the shared dragOff state, so dragOff holds the total offset since it was last zeroed.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** pointerInput：拖拽 Dock——消费事件并累加偏移 */
private class DockBarDragMove(
    private val dragOff: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming keeps other pointer handlers from also acting on this delta.
        change.consume()
        dragOff.value = dragOff.value + offset
    }
}
