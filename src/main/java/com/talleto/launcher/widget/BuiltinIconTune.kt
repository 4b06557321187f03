/*
 * Draws three slider rows, each made of a left bar, a knob at x k and a right bar.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val BuiltinIconTune: DrawScope.(Color) -> Unit = { c ->
    // 调节滑块
    listOf(6f to 14.5f, 12f to 7f, 18f to 15.5f).forEach { (y, k) ->
        drawRoundRect(c, Offset(3f, y - 1f), Size(k - 6.4f, 2f), CornerRadius(1f))
        // For k 14.5, the left bar runs 3 to 11.1, the knob 13.1 to 15.9 and the right bar 17.9 to
        // 21, leaving 2-unit gaps on each side of the knob.
        drawRoundRect(c, Offset(k + 3.4f, y - 1f), Size(21f - k - 3.4f, 2f), CornerRadius(1f))
        drawRoundRect(c, Offset(k - 1.4f, y - 2.3f), Size(2.8f, 4.6f), CornerRadius(1.2f))
    }
}
