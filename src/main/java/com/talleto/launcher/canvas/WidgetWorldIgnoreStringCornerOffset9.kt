/*
 * Ignores all three arguments: the id, the handle corner and the position offset.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

object WidgetWorldIgnoreStringCornerOffset9 : (String, HandleCorner, Offset) -> Unit {
    override fun invoke(id: String, corner: HandleCorner, position: Offset) = Unit
}
