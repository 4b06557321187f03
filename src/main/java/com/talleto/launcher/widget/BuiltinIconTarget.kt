/*
 * Draws a crosshair: a stroked ring, a filled centre dot and four short ticks on the axes, all
 * centred at (12, 12).
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The ring's outer edge sits at radius 7.4, so ticks ending 6.9 from the centre overlap it by 0.5.
 */
internal val BuiltinIconTarget: DrawScope.(Color) -> Unit = { c ->
    // 准心
    drawCircle(c, 6.4f, Offset(12f, 12f), style = Stroke(2f))
    drawCircle(c, 2.2f, Offset(12f, 12f))
    listOf(Offset(12f, 2f) to Offset(12f, 5.1f), Offset(12f, 18.9f) to Offset(12f, 22f),
           Offset(2f, 12f) to Offset(5.1f, 12f), Offset(18.9f, 12f) to Offset(22f, 12f)).forEach { (start, end) ->
        drawLine(c, start, end, 2f, StrokeCap.Round)
    }
}
