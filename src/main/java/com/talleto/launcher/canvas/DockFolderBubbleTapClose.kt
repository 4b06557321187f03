/*
 * Closes on any tap, whatever position was tapped.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

private class DockFolderBubbleTapClose(
    private val onClose: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(it: Offset) = onClose()
}
