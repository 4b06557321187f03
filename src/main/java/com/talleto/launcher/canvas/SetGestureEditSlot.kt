/*
 * Records which gesture slot is being edited, replacing any earlier value. It never writes null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class SetGestureEditSlot(
    private val gestureEditSlot: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(slot: String) {
        gestureEditSlot.value = slot
    }
}
