/*
 * Accepts an id and an offset position, then does nothing with them.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

object WidgetWorldIgnoreStringOffset6 : (String, Offset) -> Unit {
    override fun invoke(id: String, position: Offset) = Unit
}
