/*
 * Returns a square of FallbackAnchorSize pixels in the bottom-right screen corner, inset from both
 * edges by FallbackMargin.
 */
package com.talleto.launcher.notify

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density

internal class FallbackAnchorRect(private val density: Density, private val screenW: Float, private val screenH: Float) : () -> Rect {
    override fun invoke() = with(density) {
        val margin = FallbackMargin.toPx()
        val S = FallbackAnchorSize.toPx()
        // Example: a screen 1080 wide, a 16px margin and a 48px size give left 1016 and right
        // 1064.
        Rect(
            left = screenW - margin - S,
            top = screenH - margin - S,
            right = screenW - margin,
            bottom = screenH - margin
        )
    }
}
