/*
 * Draws a keyboard as one even-odd path: a rounded body with fifteen key rectangles that become
 * holes.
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

/** 键盘：外框内镂空 3 行 × 5 列按键。 */
internal val BuiltinIconKeyboard: DrawScope.(Color) -> Unit = { c ->
    // 单路径奇偶填充：外框 + 按键块即得镂空
    val keyboard = Path().apply {
        addRoundRect(RoundRect(Rect(Offset(1.5f, 6.5f), Size(21f, 11f)), CornerRadius(2f)))
        for (row in 0 until 3) {
            for (col in 0 until 5) {
                // Each key's top-left corner is (col·3.6 + 3.5, row·2.7 + 8.3). For col 4 and row
                // 2 that is (17.9, 13.7), and the key ends at (20.5, 15.2), inside the body's
                // range of 1.5–22.5 by 6.5–17.5.
                addRoundRect(
                    RoundRect(
                        Rect(Offset(col * 3.6f + 3.5f, row * 2.7f + 8.3f), Size(2.6f, 1.5f)),
                        CornerRadius(0.4f),
                    )
                )
            }
        }
        // The keys are 1.0 apart across and 1.2 apart down, so no two overlap. Each key area is
        // covered twice and is cut out; keys that overlapped would be filled again.
        fillType = PathFillType.EvenOdd
    }
    drawPath(keyboard, c)
}
