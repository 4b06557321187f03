/*
 * Gives the box position as a whole-pixel offset by rounding each coordinate. The density argument
 * is unused, so boxLeft 12.4 becomes 12 at any density.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class DockFolderBubbleOffset(
    private val boxLeft: Float,
    private val boxTop: Float
) : (Density) -> IntOffset {
    override fun invoke(density: Density) = IntOffset(boxLeft.roundToInt(), boxTop.roundToInt())
}
