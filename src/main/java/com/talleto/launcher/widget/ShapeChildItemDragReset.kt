/*
 * Sets the shared drag offset back to zero without reporting any move to the host.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ShapeChildItemDragReset(private val dragOff: MutableState<Offset>) : () -> Unit {
    override fun invoke() {
        dragOff.value = Offset.Zero
    }
}
