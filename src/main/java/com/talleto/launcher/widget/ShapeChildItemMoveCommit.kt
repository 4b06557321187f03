/*
 * Reports the child's final position to the host when a drag ends.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

internal class ShapeChildItemMoveCommit(private val host: ShapeChildHost, private val child: WidgetData, private val dragOff: MutableState<Offset>) : () -> Unit {
    override fun invoke() {
        val off = dragOff.value
        // The move is the stored position plus the offset: a child at x 100 dragged 30 right is
        // reported at 130.
        host.onChildMove(child.id, child.x + off.x, child.y + off.y)
        // Clearing the offset makes the next drag start from zero.
        dragOff.value = Offset.Zero
    }
}
