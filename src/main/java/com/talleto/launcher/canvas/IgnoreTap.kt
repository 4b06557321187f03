/*
 * Tap handler that does nothing, so a tap is consumed with no effect.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

internal object IgnoreTap : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
