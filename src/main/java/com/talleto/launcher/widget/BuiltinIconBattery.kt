/*
 * Draws a battery glyph in one colour: a rounded shell made hollow by even-odd fill, a terminal on
 * its right, and a short charge block inside the hollow. Coordinates stay within 0..24 and are
 * drawn unscaled.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope

// 电池
// 绘制方式：使用奇偶填充剪出内孔。
internal object BuiltinIconBattery : (DrawScope, Color) -> Unit {
    override fun invoke(d: DrawScope, color: Color) {
        val body = Path().apply {
            // 主体圆角矩形（电池外壳）
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    rect = androidx.compose.ui.geometry.Rect(
                        offset = Offset(2.0f, 7.2f),
                        size = Size(16.5f, 9.6f)
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.2f)
                )
            )
            // 内孔
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    rect = androidx.compose.ui.geometry.Rect(
                        offset = Offset(4.4f, 9.2f),
                        size = Size(12.0f, 5.6f)
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.6f)
                )
            )
            // The inner rectangle (x 4.4..16.4, y 9.2..14.8) lies wholly inside the outer one (x
            // 2..18.5, y 7.2..16.8), so its area is covered twice, stays unpainted and leaves a
            // ring.
            fillType = PathFillType.EvenOdd
        }
        // The terminal starts at x 18.5, where the shell ends. The block sits inside the hole, so
        // both are separate fills drawn after the shell.
        d.drawPath(path = body, color = color)

        // 正极端头
        d.drawRoundRect(
            color = color,
            topLeft = Offset(18.5f, 9.8f),
            size = Size(3.5f, 4.4f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(0.8f)
        )
        // 电量块
        d.drawRoundRect(
            color = color,
            topLeft = Offset(4.9f, 10.6f),
            size = Size(5.6f, 2.8f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.2f)
        )
    }
}
