/*
 * Draws a QR-code glyph with three hollow finder squares at the top-left, top-right and
 * bottom-left corners, each drawn as its own even-odd path. Twenty-three data dots are then filled
 * one at a time as small rounded squares.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 二维码：三角定位框 + 数据点阵。 */
internal val BuiltinIconQrCode: DrawScope.(Color) -> Unit = { c ->
    // 定位框：外框减内块，奇偶填充镂空
    for (corner in listOf(Offset(2.5f, 2.5f), Offset(17.5f, 2.5f), Offset(2.5f, 17.5f))) {
        val finder = Path().apply {
            // The outer finder square is 4×4 from the corner point; the top-right one spans x from
            // 17.5 to 21.5.
            addRoundRect(RoundRect(Rect(corner, Size(4f, 4f)), CornerRadius(0.8f)))
            // The inner square is inset by 1 on each side, so it leaves a frame 1 unit wide around
            // a 2×2 gap.
            addRoundRect(RoundRect(Rect(corner + Offset(1f, 1f), Size(2f, 2f)), CornerRadius(0.4f)))
            // Even-odd filling makes the inner square a hole rather than a second solid layer.
            fillType = PathFillType.EvenOdd
        }
        // Each corner gets its own path, so the even-odd rule never combines shapes from different
        // corners.
        drawPath(finder, c)
    }
    for (point in listOf(
        Offset(9.5f, 2.5f), Offset(12.5f, 2.5f), Offset(15.5f, 2.5f),
        Offset(9.5f, 5.5f), Offset(12.5f, 5.5f), Offset(15.5f, 5.5f),
        Offset(2.5f, 9.5f), Offset(5.5f, 9.5f), Offset(9.5f, 9.5f), Offset(12.5f, 9.5f), Offset(15.5f, 9.5f),
        Offset(2.5f, 12.5f), Offset(5.5f, 12.5f), Offset(12.5f, 12.5f), Offset(15.5f, 12.5f),
        Offset(2.5f, 15.5f), Offset(5.5f, 15.5f), Offset(9.5f, 15.5f), Offset(12.5f, 15.5f), Offset(15.5f, 15.5f),
        Offset(9.5f, 17.5f), Offset(12.5f, 17.5f), Offset(15.5f, 17.5f),
    )) {
        // Each point is the top-left of a 1.6 square. The dot at (2.5, 15.5) ends at y 17.1, clear
        // of the bottom-left finder, which starts at 17.5.
        drawRoundRect(c, point, Size(1.6f, 1.6f), CornerRadius(0.3f))
    }
}
