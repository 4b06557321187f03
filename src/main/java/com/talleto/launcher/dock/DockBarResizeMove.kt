/*
 * Updates the live size while a resize handle is dragged: width and height change by each delta,
 * floored at 24 px, and resizeBaseOff records how far the origin must shift so the edge opposite
 * the handle stays put.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** 缩放拖拽：左/上缩放时锚定对侧（反向累加 + 偏移补偿，使对侧不动） */
private class DockBarResizeMove(
    private val curW: Float,
    private val curH: Float,
    private val isLeft: Boolean,
    private val isTop: Boolean,
    private val resizeW: MutableState<Float?>,
    private val resizeH: MutableState<Float?>,
    private val resizeBaseOff: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        val w0 = resizeW.value ?: curW
        val h0 = resizeH.value ?: curH
        // A left handle dragged right (positive x) shrinks the width; a right handle dragged right
        // grows it. Height works the same way with isTop.
        val w1 = if (isLeft) w0 - offset.x else w0 + offset.x
        val h1 = if (isTop) h0 - offset.y else h0 + offset.y
        val aw = w1.coerceAtLeast(24f)
        val ah = h1.coerceAtLeast(24f)
        resizeW.value = aw
        resizeH.value = ah
        // The shift is measured from curW, not the previous step, so it is absolute; example: curW
        // 300 widened from the left to 340 gives dx -40.
        val dx = if (isLeft) curW - aw else 0f
        val dy = if (isTop) curH - ah else 0f
        resizeBaseOff.value = Offset(dx, dy)
    }
}
