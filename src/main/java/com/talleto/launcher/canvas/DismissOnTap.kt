/*
 * Tap handler that ignores where the tap landed and only calls onClose.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

internal class DismissOnTap(private val onClose: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClose()
    }
}
