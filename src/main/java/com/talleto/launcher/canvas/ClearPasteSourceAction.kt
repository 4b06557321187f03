/*
 * Callable object that clears the paste source id by setting its state to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClearPasteSourceAction(
    private val pasteSourceId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pasteSourceId.value = null
    }
}
