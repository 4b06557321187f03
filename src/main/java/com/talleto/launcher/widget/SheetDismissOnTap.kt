/*
 * Tap handler that calls onClose for any tap, whatever its offset.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset

internal class SheetDismissOnTap(
    private val onClose: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClose()
    }
}
