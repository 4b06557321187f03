/*
 * Fills a flashlight glyph from three shapes in the given color: a trapezoid beam, a head bar and
 * a grip.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal val BuiltinIconFlashlight: DrawScope.(Color) -> Unit = { c ->
    // 电筒：柄身 + 左侧光束
    val beam = Path().apply {
        // The beam's base at y 5.5 lies inside the head, which spans y 4 to 7.6, so the shapes
        // join without a gap.
        moveTo(6.5f, 5.5f); lineTo(2f, 0.5f); lineTo(11.5f, 0.5f); lineTo(10f, 5.5f); close()
    }
    drawPath(beam, c)
    drawRoundRect(c, Offset(6.5f, 4f), Size(10.5f, 3.6f), CornerRadius(1.8f))       // 灯头
    drawRoundRect(c, Offset(9.2f, 7.6f), Size(5.6f, 11f), CornerRadius(2.4f))       // 握把
}
