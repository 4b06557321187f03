/*
 * Implements Compose's (Density) -> IntOffset position function but never reads density, so every
 * input must already be in pixels.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// 根据按钮在屏内的真实位置（由调用方量好传入）算一个屏内偏移：优先锚在按钮正下方，
// 下方放不下且上方放得下时改锚到上方；横向居中按钮并夹在屏内。
internal class AnchoredMenuOffset(
    private val anchor: Rect,
    private val gapPx: Float,
    private val menuH: Float,
    private val screenH: Float,
    private val menuW: Float,
    private val screenW: Float,
    private val rightInsetPx: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val below = anchor.top + anchor.height + gapPx
        // Example: top 500, height 40, gap 8, menu 300, screen 800 gives below 548, which
        // overflows to 848, so y flips to 192.
        val y = (if (below + menuH > screenH && anchor.top - gapPx - menuH >= 0f) {
            anchor.top - gapPx - menuH
        } else {
            below
        }).coerceIn(0f, (screenH - menuH).coerceAtLeast(0f))
        val x = (anchor.left + anchor.width / 2 - menuW / 2)
            .coerceIn(0f, (screenW - menuW - rightInsetPx).coerceAtLeast(0f))
        return IntOffset(x.roundToInt(), y.roundToInt())
    }
}
