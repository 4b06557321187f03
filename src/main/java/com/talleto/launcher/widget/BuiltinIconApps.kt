/*
 * Fills a 3x3 grid of rounded squares in the given color at fixed coordinates that are not scaled
 * to the DrawScope size.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val BuiltinIconApps: DrawScope.(Color) -> Unit = { c ->
    // 九宫格
    for (r in 0 until 3) for (col in 0 until 3) {
        // A pitch of 6.9 with 4.6 squares leaves 2.3 gaps, so column 2 spans x 17.0 to 21.6.
        drawRoundRect(c, Offset(col * 6.9f + 3.2f, r * 6.9f + 3.2f), Size(4.6f, 4.6f), CornerRadius(1.4f))
    }
}
