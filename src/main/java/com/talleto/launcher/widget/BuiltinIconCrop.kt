/*
 * Draws a crop glyph: a stroked L-shaped frame path with rounded corners and a short tick, plus a
 * stroked rounded square that overlaps it, all in the given color.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal val BuiltinIconCrop: DrawScope.(Color) -> Unit = { c ->
    // 裁剪
    val frame = Path().apply {
        moveTo(16f, 4.5f)
        // Each arc's 2x2 rect gives a radius of 1. The first arc runs from 270 to 180 degrees,
        // turning the top edge down at x 4.5.
        lineTo(6.5f, 4.5f); arcTo(Rect(4.5f, 4.5f, 4.5f + 2f, 4.5f + 2f), 270f, -90f, false)
        lineTo(4.5f, 13.5f); arcTo(Rect(4.5f, 13.5f, 4.5f + 2f, 13.5f + 2f), 180f, -90f, false)
        lineTo(8.5f, 15.5f)
        moveTo(16f, 4.5f); lineTo(16f, 8f)
    }
    drawPath(frame, c, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawRoundRect(c, Offset(8f, 8f), Size(12.5f, 12.5f), CornerRadius(2.5f),
        style = Stroke(2f))
}
