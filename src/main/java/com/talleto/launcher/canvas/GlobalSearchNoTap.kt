/*
 * Tap callback that does nothing with the tapped offset.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

internal object GlobalSearchNoTap: (Offset) -> Unit {
    override fun invoke(p1: Offset) = Unit
}
