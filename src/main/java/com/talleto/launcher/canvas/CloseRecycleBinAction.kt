/*
 * Sets recycleOpen to false, so RecycleBinOverlay stops composing the sheet.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class CloseRecycleBinAction(
    private val recycleOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        recycleOpen.value = false
    }
}
