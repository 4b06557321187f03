package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** 自动旋转：手机轮廓 + 两段带箭头的环绕弧。 */
internal val BuiltinIconAutoRotate: DrawScope.(Color) -> Unit = { c ->
    drawRoundRect(c, Offset(8.2f, 5.4f), Size(7.6f, 13.2f), CornerRadius(1.6f), style = Stroke(1.8f))
    drawArc(
        c, 150f, 70f, false, Offset(3.5f, 3.5f), Size(17f, 17f),
        style = Stroke(1.8f, cap = StrokeCap.Round),
    )
    drawArc(
        c, -30f, 70f, false, Offset(3.5f, 3.5f), Size(17f, 17f),
        style = Stroke(1.8f, cap = StrokeCap.Round),
    )
    drawArrowHead(c, 12f, 12f, 8.5f, 220f)
    drawArrowHead(c, 12f, 12f, 8.5f, 40f)
}
