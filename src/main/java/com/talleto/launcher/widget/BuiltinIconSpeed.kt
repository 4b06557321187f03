/*
 * Draws a gauge: an open stroked arc and a needle from its centre.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Starting at 150 degrees and sweeping 240 ends at 30, which leaves the bottom 120 degrees open.
 * The needle points up-right and is about 6.8 long.
 */
internal val BuiltinIconSpeed: DrawScope.(Color) -> Unit = { c ->
    // 速度表
    drawArc(c, 150f, 240f, false, Offset(3f, 3f), Size(18f, 18f), style = Stroke(2.4f, cap = StrokeCap.Round))
    drawLine(c, Offset(12f, 12f), Offset(16.8f, 7.2f), 2.4f, StrokeCap.Round)
}
