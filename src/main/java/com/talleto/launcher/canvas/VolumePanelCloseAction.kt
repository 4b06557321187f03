/*
 * Callback that closes the volume panel by setting volumePanelOpen to false.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class VolumePanelCloseAction(
    private val volumePanelOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        volumePanelOpen.value = false
    }
}
