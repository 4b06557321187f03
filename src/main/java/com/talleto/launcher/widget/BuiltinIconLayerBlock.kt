/*
 * Draws a BuiltinIcon in one color, with its 24-unit space stretched to the canvas's shorter side
 * and anchored at the origin.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

// 图标形状层：按 24×24 viewBox 缩放到真实格子尺寸绘制。
private class BuiltinIconLayerBlock(private val icon: BuiltinIcon, private val color: Color) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) = drawScope.let { draw ->
        val scale = draw.size.minDimension / 24f
        draw.withTransform(
            transformBlock = { scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) }
        ) {
            // Runs inside the transform, so path coordinates stay in icon units, and the scale is
            // undone when the block ends.
            icon.drawSelf(this, color)
        }
    }
}
