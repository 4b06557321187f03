/*
 * Draws the auto-brightness glyph in color c, with every coordinate absolute around the centre
 * (12, 12). It strokes a sun ring of radius 4.6, adds eight round-capped rays and then draws an
 * open letter A inside the ring.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/** 自动亮度：太阳（圆 + 8 道光线）内嵌字母 A。 */
internal val BuiltinIconAutoBrightness: DrawScope.(Color) -> Unit = { c ->
    drawCircle(c, 4.6f, Offset(12f, 12f), style = Stroke(1.9f))
    for (i in 0 until 8) {    // 每 45° 一道光线
        // The ray angle steps by 45°. For i = 2 the angle is π/2, so cos is 0 and sin is 1, and
        // the ray runs straight down from (12, 18.3) to (12, 20.8).
        val angle = Math.toRadians(i * 45.0)
        val cos = cos(angle).toFloat()
        val sin = sin(angle).toFloat()
        // Each ray spans radius 6.3 to 8.8, which leaves a 1.7 gap outside the ring of radius 4.6.
        drawLine(
            c, Offset(cos * 6.3f + 12f, 6.3f * sin + 12f), Offset(cos * 8.8f + 12f, sin * 8.8f + 12f),
            1.9f, StrokeCap.Round,
        )
    }
    // 字母 A：两斜边 + 横杠
    val letter = Path().apply {
        // The path is left open from foot to apex (12, 8.6) to foot, so no base line is stroked;
        // the crossbar is a separate line at y 12.9.
        moveTo(9.7f, 14.8f); lineTo(12f, 8.6f); lineTo(14.3f, 14.8f)
    }
    drawPath(letter, c, style = Stroke(1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawLine(c, Offset(10.6f, 12.9f), Offset(13.4f, 12.9f), 1.7f, StrokeCap.Round)
}
