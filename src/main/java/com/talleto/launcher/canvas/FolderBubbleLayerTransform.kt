/*
 * Maps canvas coordinates onto the layer, so that the viewport center appears at the layer's
 * middle at the viewport scale.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// 文件夹泡泡图层变换：按当前视口的中心和缩放平移、缩放图层，使视口中心对准图层中心，
// 以左上角为变换原点。
internal class FolderBubbleLayerTransform(
    private val viewport: MutableState<ViewportState>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        val vp = viewport.value
        // With the origin at (0, 0), a point x ends up at x·scale + translationX. For example,
        // width 1000, centerX 200 and scale 2 give translationX = 500 − 400 = 100, so x = 200
        // lands at 500, the layer's middle.
        layer.translationX = layer.size.width / 2f - vp.centerX * vp.scale
        layer.translationY = layer.size.height / 2f - vp.centerY * vp.scale
        layer.scaleX = vp.scale
        layer.scaleY = vp.scale
        layer.transformOrigin = TransformOrigin(0f, 0f)
    }
}
