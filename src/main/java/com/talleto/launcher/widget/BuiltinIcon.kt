/*
 * Describes an icon and paints it in one color: lazily parsed path data is preferred, and
 * drawPrimitive is the fallback when the path is missing or fails to parse.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.PathParser

// 内置矢量图标：优先按 SVG path 填色绘制，无 path 或解析失败时退回 drawPrimitive。
class BuiltinIcon(
    val id: String,
    val name: String,
    val category: String,
    pathData: String? = null,
    fillEvenOdd: Boolean = false,
    private val drawPrimitive: (DrawScope.(Color) -> Unit)? = null,
) {
    /**
     * Parsed once, on first access; any parser exception becomes null instead of propagating.
     */
    private val path: Path? by lazy {
        pathData?.let {
            runCatching {
                PathParser().parsePathString(it).toPath().apply {
                    if (fillEvenOdd) fillType = PathFillType.EvenOdd
                }
            }.getOrNull()
        }
    }

    fun drawSelf(scope: DrawScope, color: Color) {
        val p = path
        // Path wins over drawPrimitive; with neither, the call draws nothing.
        when {
            p != null -> scope.drawPath(path = p, color = color)
            drawPrimitive != null -> scope.drawPrimitive(color)
        }
    }
}
