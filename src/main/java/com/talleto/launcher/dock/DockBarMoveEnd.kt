/*
 * Finishes a bar drag: it clears dragging, adds the accumulated dragOff to base, clamps the result
 * so at least 24 px of the bar stays on screen on every side, and reports the position to
 * onBarMove as fractions of screen width and height.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** pointerInput.onDragEnd：结算 dragged 的最终位置 */
private class DockBarMoveEnd(
    private val base: Offset,
    private val curW: Float,
    private val screenW: Float,
    private val curH: Float,
    private val screenH: Float,
    private val onBarMove: (Float, Float) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val dragOff: MutableState<Offset>
) : () -> Unit {

    override fun invoke() {
        dragging.value = false
        val pos = base + dragOff.value
        // 至少保留 24 像素在屏幕内
        val minX = -(curW - 24f)
        val maxX = screenW - 24f
        val minY = -(curH - 24f)
        val maxY = screenH - 24f
        // Example: screenW 1080 and curW 300 give minX -276, so an x of -400 becomes -276 and is
        // reported as about -0.256.
        val cx = pos.x.coerceIn(minX, maxX)
        val cy = pos.y.coerceIn(minY, maxY)
        onBarMove(cx / screenW, cy / screenH)
        // Zeroed after reporting so the next drag starts accumulating from nothing.
        dragOff.value = Offset.Zero
    }
}
