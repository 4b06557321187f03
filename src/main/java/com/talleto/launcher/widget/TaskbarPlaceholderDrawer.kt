/*
 * Draw-behind lambda that marks an empty taskbar slot with a dashed rounded outline covering the
 * whole draw area.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** 空位占位 drawBehind：白色 45% 虚线圆角矩形。 */
internal object TaskbarPlaceholderDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // With no size or topLeft given, the rect covers the full DrawScope. The stroke
            // straddles that edge, so half its width falls outside; dashes are 6 dp on and 4 dp
            // off.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.45f),
                cornerRadius = CornerRadius(8.dp.toPx()),
                style = Stroke(
                    width = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                ),
            )
        }
    }
}
