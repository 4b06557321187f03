package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

/**
 * onTap that closes the overlay on any tap.
 */
private class GlobalSearchCloseOnTap(
    private val onClose: () -> Unit
) : (Offset) -> Unit {
    /**
     * The tap position is ignored; every tap calls onClose once.
     */
    override fun invoke(p1: Offset) {
        onClose()
    }
}
