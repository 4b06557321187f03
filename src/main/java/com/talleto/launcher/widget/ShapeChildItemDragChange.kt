/*
 * Adds each drag delta to a shared offset state.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class ShapeChildItemDragChange(private val dragOff: MutableState<Offset>) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, delta: Offset) {
        // Consuming the change stops other pointer handlers from also acting on this drag.
        change.consume()
        dragOff.value = dragOff.value + delta
    }
}
