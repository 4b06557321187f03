/*
 * Writes the card's measured height, in pixels, into the shared state that CardOffsetCalculator
 * reads when deciding whether to place the card above its widget.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class CardHeightCallback(private val cardHeightPx: MutableState<Float>) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        cardHeightPx.value = size.height.toFloat()
    }
}
