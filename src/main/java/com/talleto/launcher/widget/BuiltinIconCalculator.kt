/*
 * Fills one path made of a rounded body, a screen slot and nine key slots in the given color, so
 * the inner shapes show as cut-outs.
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

internal val BuiltinIconCalculator: DrawScope.(Color) -> Unit = { c ->
    // 计算器：屏幕与 3x3 按键镂空
    val bell = Path().apply {
        addRoundRect(RoundRect(Rect(Offset(5f, 1.8f), Size(14f, 20.4f)), CornerRadius(2.2f)))
        addRoundRect(RoundRect(Rect(Offset(7f, 3.8f), Size(10f, 3.4f)), CornerRadius(1f)))
        for (row in 0 until 3) for (col in 0 until 3) {
            addRoundRect(RoundRect(Rect(Offset(col * 3.4f + 7.2f, row * 3.4f + 9f), Size(2.4f, 2.4f)), CornerRadius(1.2f)))
        }
        // Even-odd turns points that lie inside two shapes into holes. The key rows start at y 9,
        // below the screen slot that ends at 7.2, so no slots overlap and fill back in.
        fillType = PathFillType.EvenOdd
    }
    drawPath(bell, c)
}
