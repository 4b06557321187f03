/*
 * Flips the shared organize state, so any reader of it sees the new value.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

private class FolderExpandOverlayToggleOrganize(
    private val organize: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        organize.value = !organize.value
    }
}
