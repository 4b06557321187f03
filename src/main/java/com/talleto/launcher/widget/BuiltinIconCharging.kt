/*
 * Draws a 24-unit charging icon: an upright battery outline cut out with the even-odd rule, plus a
 * small filled terminal bar near the top of the hollow.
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

/**
 * The terminal bar spans x 10.2–13.8, centred on x 12 like the body, and y 4.4–5.6, so it sits
 * inside the hollow below the top wall.
 */
internal val BuiltinIconCharging: DrawScope.(Color) -> Unit = { c ->
    // 充电
    val batt = Path().apply {
        // The outer body spans x 6–18 and y 1.5–22.5, centred on x 12 within the 24-unit box.
        addRoundRect(RoundRect(Rect(Offset(6.0f, 1.5f), Size(12f, 21f)), CornerRadius(2.6f)))
        // The hole spans x 7.8–16.2 and y 3.3–20.7, and it must stay in the same Path as the body
        // for EvenOdd to cut it out.
        addRoundRect(RoundRect(Rect(Offset(7.8f, 3.3f), Size(8.4f, 17.4f)), CornerRadius(1.6f)))
        // EvenOdd leaves the inner rect unfilled, so the wall is 1.8 units on every side (7.8 -
        // 6.0, 3.3 - 1.5).
        fillType = PathFillType.EvenOdd
    }
    drawPath(batt, c)
    drawRoundRect(c, Offset(10.2f, 4.4f), Size(3.6f, 1.2f), CornerRadius(0.6f))     // 正极端子
}
