/*
 * A tap handler that ignores the tap offset and calls onDismiss.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

internal class TapDismissHandler(private val onDismiss: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { onDismiss() }
}
