package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/**
 * Clears the paste source by setting it to null.
 */
private class ClearPasteSourceAction(
    private val pasteSourceId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setPasteSourceId(pasteSourceId, null)
    }
}
