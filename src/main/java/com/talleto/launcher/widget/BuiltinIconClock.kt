/*
 * Fills a clock glyph in a 24-unit viewport from two filled paths: a ring made of two ovals and a
 * single polygon that forms both hands.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 时钟 (clock)：圆环表盘 + 指针，24 视口。 */
internal val BuiltinIconClock: DrawScope.(Color) -> Unit = { c ->
    // 外圆减内圆，奇偶填充得到圆环
    val ring = Path().apply {
        addOval(Rect(2f, 2f, 22f, 22f))
        addOval(Rect(6.4f, 6.4f, 17.6f, 17.6f))
        // Even-odd filling turns the inner oval into a hole, which leaves a ring 4.4 units wide
        // (from 2 to 6.4).
        fillType = PathFillType.EvenOdd
    }
    drawPath(ring, c)
    // 时针 + 分针合成一块折形
    val hands = Path().apply {
        // The outline runs up the hour hand, back to centre height, then out along the minute hand
        // to (17, 14.6) and (16, 16.3), and close() returns it to the start.
        moveTo(11f, 7f)
        lineTo(13f, 7f)
        lineTo(13f, 12.2f)
        lineTo(17f, 14.6f)
        lineTo(16f, 16.3f)
        lineTo(11f, 13.4f)
        close()
    }
    drawPath(hands, c)
}
