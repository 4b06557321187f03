/*
 * Callable object that clears the pending placement payload by setting its state to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.PlacementPayload

internal class ClearPlacementAction(
    private val placement: MutableState<PlacementPayload?>,
) : () -> Unit {
    override fun invoke() {
        placement.value = null
    }
}
