package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** 安全 (security)：手机轮廓 + 锁头。 */
internal val BuiltinIconSecurity: DrawScope.(Color) -> Unit = { c ->
    drawRoundRect(c, Offset(7.2f, 3.4f), Size(9.6f, 17.2f), CornerRadius(2f), style = Stroke(1.8f))
    // 锁头：半圆锁圈 + 实心锁体
    drawArc(c, 180f, 180f, false, Offset(10.2f, 8.6f), Size(3.6f, 3.6f), style = Stroke(1.6f))
    drawRoundRect(c, Offset(9.2f, 10.4f), Size(5.6f, 4.6f), CornerRadius(1f))
}
