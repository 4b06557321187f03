/*
 * Builds a Compose Shape outline for a chat bubble. The path rounds three corners with quadratic
 * curves and leaves the top corner on the speaker's side square, which forms the tail.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** 气泡外形：圆角矩形 + 给发言方一个尖角 tail（左边朝左，右边朝右） */
private class ChatBubbleShape(private val left: Boolean) : Shape {
    /**
     * Each rounded corner uses the corner point as its control point and r as its inset. At
     * density 2, r is 20px, so the top-right curve runs from (w - 20, 0) to (w, 20).
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 10.dp.toPx() }        // 圆角半径
        val tailW = with(density) { 7.dp.toPx() }     // 尖角宽度
        val tailH = with(density) { 14.dp.toPx() }    // 尖角竖直位置（靠上）
        val w = size.width
        val h = size.height
        val path = Path()
        if (left) {
            path.moveTo(0f, 0f)
            path.lineTo(tailW, 0f)
            path.lineTo(w - r, 0f)
            path.quadraticBezierTo(w, 0f, w, r)
            path.lineTo(w, h - r)
            path.quadraticBezierTo(w, h, w - r, h)
            path.lineTo(r, h)
            path.quadraticBezierTo(0f, h, 0f, h - r)
            // The left edge stops at tailH, and close() draws straight back up to (0, 0), which
            // keeps that corner sharp. The else branch mirrors this on the right.
            path.lineTo(0f, tailH)
        } else {
            path.moveTo(w, 0f)
            path.lineTo(w - tailW, 0f)
            path.lineTo(r, 0f)
            path.quadraticBezierTo(0f, 0f, 0f, r)
            path.lineTo(0f, h - r)
            path.quadraticBezierTo(0f, h, r, h)
            path.lineTo(w - r, h)
            path.quadraticBezierTo(w, h, w, h - r)
            path.lineTo(w, tailH)
        }
        path.close()
        return Outline.Generic(path)
    }
}
