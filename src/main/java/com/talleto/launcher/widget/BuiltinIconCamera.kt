/*
 * Draws a camera outline as a stroked rounded body with two small filled bars inside it, in the
 * given color.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The 2-unit stroke is centred on the body edge, so the outline covers x 0.5 to 23.5.
 */
internal val BuiltinIconCamera: DrawScope.(Color) -> Unit = { c ->
    // 相机
    drawRoundRect(c, Offset(1.5f, 4.5f), Size(21f, 15f), CornerRadius(1.8f), style = Stroke(2f))
    drawRoundRect(c, Offset(4.5f, 8f), Size(4f, 3f), CornerRadius(0.8f))            // 观景窗
    drawRoundRect(c, Offset(4.5f, 13.5f), Size(8f, 2.4f), CornerRadius(0.8f))       // 焦距横条
}
