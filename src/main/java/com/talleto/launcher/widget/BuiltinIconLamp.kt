/*
 * Draws a lamp-like glyph from filled shapes in one colour: a shade, a rounded bar, a rounded
 * stem, and three short round-capped strokes below them.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object BuiltinIconLamp : (DrawScope, Color) -> Unit {
    override fun invoke(d: DrawScope, color: Color) {
        // The shade is wide at the top (x 2..11.5) and narrow at the bottom (x 6.5..10, y 5.5).
        // That bottom edge falls inside the bar starting at y 4, so the two shapes merge.
        val pillowPath = androidx.compose.ui.graphics.Path().apply {
            moveTo(6.5f, 5.5f)
            lineTo(2f, 0.5f)
            lineTo(11.5f, 0.5f)
            lineTo(10f, 5.5f)
            close()
        }
        d.drawPath(pillowPath, color)
        d.drawRoundRect(
            color = color,
            topLeft = Offset(6.5f, 4f),
            size = Size(10.5f, 3.6f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.8f)
        )

        d.drawRoundRect(
            color = color,
            topLeft = Offset(9.2f, 7.6f),
            size = Size(5.6f, 9f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.4f)
        )
        // Round caps add 0.85 at each end, so this stroke covers y 17.35..23.65.
        d.drawLine(color, Offset(12f, 18.2f), Offset(12f, 22.8f), 1.7f, StrokeCap.Round)
        d.drawLine(color, Offset(7f, 19.2f), Offset(7f, 21.8f), 1.7f, StrokeCap.Round)
        d.drawLine(color, Offset(17f, 19.2f), Offset(17f, 21.8f), 1.7f, StrokeCap.Round)
    }
}
