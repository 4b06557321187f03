/*
 * Tap handler that ignores the tapped position and does nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

private object FolderExpandOverlayIgnoreTap : (Offset) -> Unit {
    override fun invoke(it: Offset) = Unit
}
