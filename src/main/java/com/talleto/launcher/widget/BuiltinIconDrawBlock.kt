/*
 * Function object that draws a BuiltinIcon in one color, scaling its 24-unit coordinates to the
 * canvas's shorter side.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

// 按 24×24 viewBox 缩放到实际尺寸绘制图标
private class BuiltinIconDrawBlock(private val icon: BuiltinIcon, private val color: Color) : (DrawScope) -> Unit {

    /**
     * E.g. a 96×120 canvas gives scale 4: a 96×96 icon anchored top-left, since the pivot is the
     * origin.
     */
    override fun invoke(drawScope: DrawScope) = drawScope.let { draw ->
        val scale = draw.size.minDimension / 24f
        draw.withTransform(
            transformBlock = { scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) }
        ) {
            icon.drawSelf(this, color)
        }
    }
}
