/*
 * Acts as a canvas draw callback that paints the dots in the style's text colour, sized from the
 * canvas's smaller side so the grid stays square on any aspect ratio.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.talleto.launcher.data.WidgetStyle

// Draws a centred 3x3 grid of dots.
internal class DrawerWidgetCanvasContent(private val style: WidgetStyle) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // On a 92px square canvas the spacing is 92 / 4.6 = 20 and the radius is 8.4. The
            // start is (92 - 40) / 2 = 26, so the dot centres fall at 26, 46 and 66.
            val dotRadius = size.minDimension / (3 + 1.6f) * 0.42f
            val offsetV = size.minDimension / (3 + 1.6f)
            val startX = (size.width - offsetV * 2) / 2f
            val startY = (size.height - offsetV * 2) / 2f
            val color = Color(style.textColor)
            for (row in 0 until 3) {
                for (col in 0 until 3) {
                    drawCircle(color,
                        radius = dotRadius,
                        center = Offset(startX + col * offsetV, startY + row * offsetV))
                }
            }
        }
    }
}
